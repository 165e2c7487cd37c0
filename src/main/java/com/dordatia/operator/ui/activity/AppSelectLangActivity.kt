package com.dordatia.operator.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.LanguageUtils
import com.dordatia.operator.Event.ChangeLanguageEventBus
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import de.greenrobot.event.EventBus
import java.util.Locale

/**
 * Lets the user pick the app language. The choice is stored where MyApplication and
 * LanguageUtils read it, then ChangeLanguageEventBus makes BaseActivity rebuild the UI from the
 * home screen in the new language.
 */
class AppSelectLangActivity : BaseActivity(), View.OnClickListener {

    private val languages = arrayOf(
        Locale("zh", "CN"),
        Locale("en", "US"),
        Locale("pt", "PT")
    )
    private lateinit var rows: Array<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_select_lang)
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        rows = arrayOf(
            findViewById(R.id.langChinaTV),
            findViewById(R.id.langUsTV),
            findViewById(R.id.langPtTV)
        )
        rows[0].text = getString(R.string.selelct_china)
        rows[1].text = getString(R.string.selelct_us)
        rows[2].text = getString(R.string.selelct_pt)
        rows.forEach { it.setOnClickListener(this) }
        showSelected()
    }

    /** Marks the row of the language in use; any language not listed counts as English. */
    private fun showSelected() {
        val current = StaticCache.appLanguage
        var selected = languages.indexOfFirst { it.language == current }
        if (selected < 0) selected = 1
        rows.forEachIndexed { index, row -> row.isSelected = index == selected
            row.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (index == selected) android.R.drawable.checkbox_on_background else 0, 0)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.backTV) {
            finish()
            return
        }
        val index = rows.indexOf(v)
        if (index < 0) return
        val locale = languages[index]
        if (locale.language == StaticCache.appLanguage) {
            finish()
            return
        }
        // Same store as MyApplication.updateLocale, read again by every new activity.
        com.blankj.utilcode.util.SPUtils.getInstance("Utils").put("KEY_LOCALE", locale.language + "$" + locale.country)
        LanguageUtils.updateAppContextLanguage(locale, null)
        EventBus.getDefault().post(ChangeLanguageEventBus())
    }
}
