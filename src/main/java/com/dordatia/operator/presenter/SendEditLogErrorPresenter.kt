/*
 * Saves a piece of text as a timestamp-named .txt file in a "log" folder under external storage,
 * then tells the attached SendEditLogErrorView that the save is done. Exceptions are printed, and
 * in that case the view is not notified.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.os.Environment

import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.SendEditLogErrorView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SendEditLogErrorPresenter(context: Context) : BasePresenter<SendEditLogErrorView>(context) {
    override fun attachView(mvpView: SendEditLogErrorView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onSaveEditLog(context: String) {
        // Path is external storage root, then Constants.APP_PIC_PATH, then a "log" subfolder.
        val destDir = File(Environment.getExternalStorageDirectory().toString() + File.separator + Constants.APP_PIC_PATH, "log")
        if (!destDir.exists()) {
            if(!destDir.mkdirs()){
                try {
                    destDir.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        try {
            // The name is the current time in milliseconds, so two saves within the same
            // millisecond reuse one file, and FileOutputStream overwrites it.
            val destFile = File(destDir, "${System.currentTimeMillis()}.txt")
            if (!destFile.exists())
                destFile.createNewFile()
            val fos = FileOutputStream(destFile)
            try {
                // The parameter named context holds the text itself; toByteArray encodes it as
                // UTF-8.
                fos.write(context.toByteArray())
                fos.close()
                // Reached only when the write and the first close both succeed.
                getMvpView().onSaveEditLog()

            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                fos.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
