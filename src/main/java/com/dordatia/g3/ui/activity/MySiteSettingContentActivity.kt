/*
 * Edits a site's remarks. onCreate attaches a watcher that shows the text length against 200, then
 * loads the passed remarks with the cursor at the end. Save returns the trimmed text with result
 * 2001, and back finishes without a result.
 */
package com.dordatia.g3.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.dordatia.operator.R
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants

/**
 * Edits a site's remarks (extra APP_PROJECT). Save returns result 2001 with the text under
 * APP_PROJECT; back returns nothing.
 */
class MySiteSettingContentActivity : BaseActivity() {

    /**
     * In this code it is used only in the counter text.
     */
    private val MAX_LENGTH = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_site_setting_content)

        val contentET = findViewById<EditText>(R.id.contentET)
        val countTV = findViewById<TextView>(R.id.countTV)
        contentET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, 37 characters show "37/200".
                countTV.text = "${s?.length ?: 0}/$MAX_LENGTH"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        val remarks = intent.getStringExtra(Constants.APP_PROJECT) ?: ""
        // The watcher is attached before this call, so the counter already shows the length of the
        // remarks that were passed in.
        contentET.setText(remarks)
        contentET.setSelection(contentET.text.length)

        findViewById<TextView>(R.id.backTV).setOnClickListener { finish() }
        findViewById<TextView>(R.id.saveTV).setOnClickListener {
            // Leading and trailing spaces are dropped, so spaces alone come back as an empty
            // string.
            setResult(2001, Intent().putExtra(Constants.APP_PROJECT, contentET.text.toString().trim()))
            finish()
        }
    }
}
