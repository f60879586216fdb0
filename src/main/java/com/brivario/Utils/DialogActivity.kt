package com.brivario.Utils

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.brivario.BaseActivity
import com.brivario.LoginActivity
import com.brivario.R

/**
 * Активити-диалог, показывающая заголовок и текст полученного push-сообщения
 */
class DialogActivity : BaseActivity() {

    /**
     * These extras keys are shared with MyFcmListenerService, which fills them from the push data.
     */
    companion object {
        const val DIALOG_ACTIVITY_TITLE = "DIALOG_ACTIVITY_TITLE"
        const val DIALOG_ACTIVITY_BODY = "DIALOG_ACTIVITY_BODY"
    }

    /**
     * Кнопка перехода к экрану входа
     */
    private lateinit var btnOk: ViewGroup
    /**
     * Кнопка закрытия диалога
     */
    private lateinit var btnCancel: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dialog)

        // TODO навигация
        btnOk = findViewById(R.id.activity_dialog_btn_ok)
        btnCancel = findViewById(R.id.activity_dialog_btn_cancel)

        // Если приложение на переднем плане, скрываем кнопку перехода и задаём отступы кнопке закрытия
        if (BaseActivity.isForeground) {
            // The system density converts dp to pixels. For example, 8 at density 2.0 gives 16 px,
            // and at 1.5 gives 12 px.
            val density = Resources.getSystem().displayMetrics.density
            btnOk.visibility = View.GONE
            (btnCancel.layoutParams as LinearLayout.LayoutParams)
                    .setMargins(
                            (8 * density).toInt(),
                            (8 * density).toInt(),
                            (8 * density).toInt(),
                            (8 * density).toInt())
        }
        // Нажатие на кнопку закрыть запускает [finish]
        btnCancel.setOnClickListener { finish() }

        // Нажатие на кнопку перехода открывает [LoginActivity] с очисткой стека
        btnOk.setOnClickListener {
            // This opens LoginActivity and clears the back stack.
            startActivityWithClearBackStack(this, Intent(this, LoginActivity::class.java))
        }

        val title = findViewById<TextView>(R.id.activity_dialog_title)
        // A missing extra yields null, which leaves the text empty.
        title.text = intent.getStringExtra(DIALOG_ACTIVITY_TITLE)

        val body = findViewById<TextView>(R.id.activity_dialog_body)
        body.text = intent.getStringExtra(DIALOG_ACTIVITY_BODY)
    }
}
