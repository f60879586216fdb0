/*
 * Builds the main account screen after login: it fills the header, limit counters and circular
 * progress rings from the LoginModel passed in the launch intent, and wires a slide-in side menu
 * whose items open other screens, several of them for a result. A one-second handler tick keeps a
 * GMT clock on screen, while a second handler reloads account data on a five-minute cycle between
 * onResume and onPause, and pull-to-refresh triggers the same reload. getData and onActivityResult
 * change the loginModel that the menu handlers read. After each change, setVerifyTitle,
 * initReadNewsCount and initAppInstruction re-derive parts of the screen from that model. The open
 * or closed state of the menu lives in isMenuShow, which the menu button, hideMenu and
 * onBackPressed keep in step.
 */
package com.brivario

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.iid.FirebaseInstanceId
import com.brivario.Components.CircleProgressBar
import com.brivario.Components.Viewer
import com.brivario.MenuActivities.CashbackActivity
import com.brivario.MenuActivities.ConvertMoneyActivity
import com.brivario.MenuActivities.HistoryActivity
import com.brivario.MenuActivities.MyGroupActivity
import com.brivario.MenuActivities.NewsActivity
import com.brivario.MenuActivities.OrderActivity
import com.brivario.MenuActivities.PersonalDataActivity
import com.brivario.MenuActivities.SettingsActivity
import com.brivario.MenuActivities.StatisticsActivity
import com.brivario.MenuActivities.SummaryActivity
import com.brivario.MenuActivities.VerificationActivity
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.Global
import com.brivario.Utils.UriHelper
import com.brivario.Utils.startActivityWithClearBackStack
import com.brivario.Utils.toast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The constructor value of loginModel is overwritten in onCreate from the launch intent, so every
 * later !! access relies on that extra having been read.
 */
class MenuActivity(var loginModel: LoginModel? = null) : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * True while the side menu is slid in; set only by the menu button and cleared only by
     * hideMenu, and both the menu button and onBackPressed branch on it.
     */
    var isMenuShow = false
    private lateinit var progress: ViewGroup
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var time: TextView
    private lateinit var date: TextView
    private lateinit var menu: ViewGroup
    private lateinit var menuBtn: ImageView
    private lateinit var logoutBtn: ImageView
    private lateinit var exchange: TextView
    private lateinit var dayLimit: TextView
    private lateinit var dayLimitResidue: TextView
    private lateinit var personalLimit: TextView
    private lateinit var personalLimitResidue: TextView
    private lateinit var circleProgressBarPersonal: CircleProgressBar
    private lateinit var circleProgressBar: CircleProgressBar
    private lateinit var personalLimitPercent: TextView
    private lateinit var dayLimitPercent: TextView
    private lateinit var transparentBg: View
    /**
     * timeHandler with secondsTimer drives the clock, and updaterHandler with dataUpdater drives
     * periodic reloads; they are nullable because they are created later in initClock and
     * updateData, and onPause and onDestroy reach them through safe calls.
     */
    private var timeHandler: Handler? = null
    private var secondsTimer: Runnable? = null
    private var updaterHandler: Handler? = null
    private var dataUpdater: Runnable? = null

    companion object {
        /**
         * SharedPreferences keys read with a default of true, so each onboarding hint counts as
         * pending until its flag is written as false.
         */
        const val IS_INSTRUCTION_1_NEED_SHOW = "IS_INSTRUCTION_1_NEED_SHOW"
        const val IS_INSTRUCTION_2_NEED_SHOW = "IS_INSTRUCTION_2_NEED_SHOW"
        const val IS_INSTRUCTION_3_NEED_SHOW = "IS_INSTRUCTION_3_NEED_SHOW"
        const val IS_INSTRUCTION_4_NEED_SHOW = "IS_INSTRUCTION_4_NEED_SHOW"

        /**
         * Request codes passed to startActivityForResult; onActivityResult matches on them
         * together with RESULT_OK, so they must stay distinct.
         */
        const val REQUEST_CHANGE_DATA = 0
        const val REQUEST_NEWS_READ = 1
        const val REQUEST_CONVERT_MONEY = 2
        const val REQUEST_VERIFICATION = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)


        // Registers the current Firebase push token with the payment service each time this screen
        // is created.
        Application.payment.setPushToken(FirebaseInstanceId.getInstance().token)

        progress = findViewById(R.id.progress_bar)
        menu = findViewById(R.id.activity_menu_menu)
        menuBtn = findViewById(R.id.activity_menu_toolbar_menu)
        logoutBtn = findViewById(R.id.activity_menu_toolbar_logout)
        // The cast fails if the launch intent has no "MODEL_OBJECT" extra, so callers must always
        // supply a serialized LoginModel.
        loginModel = intent.getSerializableExtra("MODEL_OBJECT") as LoginModel
        refreshLayout = findViewById(R.id.activity_menu_swipe)
        transparentBg = findViewById(R.id.activity_menu_transparent_bg)
        time = findViewById(R.id.activity_menu_time)
        time.typeface = Typeface.createFromAsset(assets, "main_font.ttf")
        date = findViewById(R.id.activity_menu_date)

        // initAppInstruction must run after loginModel is read above, because it branches on the
        // user's verification flag and codes.
        initClock()
        initAppInstruction()

        refreshLayout.setOnRefreshListener(this)

        menu.viewTreeObserver.addOnGlobalLayoutListener(HideMenuOnLayoutListener(menu, this))

        findViewById<TextView>(R.id.activity_menu_name).text = "${loginModel!!.user.name} ${loginModel!!.user.surname}"
        // The same "NLT" prefix is used when the id is copied to the clipboard below, so the shown
        // and copied values match.
        findViewById<TextView>(R.id.activity_menu_uid).text = "NLT${loginModel!!.user.unicId}"
        findViewById<TextView>(R.id.activity_menu_count_coins).text = Global.validateNumber(loginModel!!.user.giftCoin)
        findViewById<TextView>(R.id.activity_menu_nominal).text = loginModel!!.user.iBall.toString()
        findViewById<TextView>(R.id.activity_menu_invite_name).text = loginModel!!.inviter.name

        val inviterView = findViewById<View>(R.id.activity_menu_inviter_view)

        // Without an inviter login the inviter block is hidden but keeps its space, since
        // INVISIBLE rather than GONE is used.
        if (loginModel!!.inviter.login != null) {
            inviterView.setOnClickListener {
                Viewer.initUserInfoDialog(this, loginModel!!.inviter)
            }
        } else {
            inviterView.visibility = View.INVISIBLE
        }

        findViewById<TextView>(R.id.activity_menu_invite_uid).text = loginModel!!.inviter.unicId
        // Keeps only the text before the first space of regDate, so a date followed by a time
        // shows just the date part; a value with no space is shown whole.
        findViewById<TextView>(R.id.activity_menu_register_date).text = "С нами с: " + loginModel!!.user.regDate.split(" ").first()
        findViewById<TextView>(R.id.activity_menu_register_card).text = Global.validateNumber(loginModel!!.user.coin)
        exchange = findViewById(R.id.activity_menu_course)
        dayLimit = findViewById(R.id.activity_menu_day_limit)
        dayLimitResidue = findViewById(R.id.activity_menu_day_limit_residue)
        personalLimit = findViewById(R.id.activity_menu_personal_limit)
        personalLimitResidue = findViewById(R.id.activity_menu_personal_limit_residue)
        personalLimitPercent = findViewById(R.id.activity_menu_used_limit_percent)
        dayLimitPercent = findViewById(R.id.activity_menu_used_day_limit_percent)

        circleProgressBarPersonal = findViewById(R.id.activity_menu_personal_limit_residue_progress)
        circleProgressBar = findViewById(R.id.activity_menu_day_limit_residue_progress)

        circleProgressBarPersonal.setColor(ContextCompat.getColor(this, R.color.color_global_red),
                ContextCompat.getColor(this, R.color.colorAccent))

        circleProgressBar.setColor(ContextCompat.getColor(this, R.color.color_global_red),
                ContextCompat.getColor(this, R.color.colorAccent))

        findViewById<View>(R.id.activity_menu_copy_uid).setOnClickListener {
            val clipboard = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("unique id", "NLT${loginModel!!.user.unicId}")
            clipboard.primaryClip = clip
            toast(this, getString(R.string.ID_is_copied))
        }

        dayLimit.text = Global.validateNumber(loginModel!!.limit.limit)
        dayLimitResidue.text = Global.validateNumber(loginModel!!.limit.remainderLimit)
        personalLimit.text = Global.validateNumber(loginModel!!.limit.myLimit)

        // When the limit is on sale the personal remainder is shown as the unlimited string, while
        // the percent and ring below still use myRemainderLimit.
        personalLimitResidue.text =
                if (!loginModel!!.limit.isSale) {
                    Global.validateNumber(loginModel!!.limit.myRemainderLimit)
                } else {
                    getString(R.string.unlim)
                }

        exchange.text =  "" + Global.validateNumber(loginModel!!.limit.course) + "USD"
        // Integer percent of the remaining limit, truncated: a remainder of 333 of 1000 gives
        // 33300 / 1000 = 33%. coerceAtLeast(1) keeps a zero limit from dividing by zero, so
        // remainder 5 with limit 0 gives 500%.
        personalLimitPercent.text = "${(loginModel!!.limit.myRemainderLimit.toInt() * 100) / loginModel!!.limit.myLimit.toInt().coerceAtLeast(1)}%"
        dayLimitPercent.text = "${(loginModel!!.limit.remainderLimit.toInt() * 100) / loginModel!!.limit.limit.toInt().coerceAtLeast(1)}%"

        // Resetting to zero first makes the ring animate up from empty to the new value rather
        // than from whatever it showed before.
        circleProgressBarPersonal.setProgress(0f)
        circleProgressBarPersonal.setProgressWithAnimation((loginModel!!.limit.myRemainderLimit.toInt() * 100) / loginModel!!.limit.myLimit.toInt().coerceAtLeast(1))

        circleProgressBar.setProgress(0f)
        circleProgressBar.setProgressWithAnimation((loginModel!!.limit.remainderLimit.toInt() * 100) / loginModel!!.limit.limit.toInt().coerceAtLeast(1))

        menuBtn.setOnClickListener {
            // A second tap on the same button closes the menu; the icon is switched to the close
            // icon while the menu is open.
            if (isMenuShow) {
                hideMenu()
            } else {
                // The menu may be INVISIBLE at this point, so it is made visible before sliding it
                // to translationX 0; hideMenu only moves it off screen and leaves its visibility
                // alone.
                if (menu.visibility == View.INVISIBLE) {
                    menu.visibility = View.VISIBLE
                }

                menu.animate().translationX(0f).setDuration(300).start()
                // The dimming background fades in over the same 300 ms as the slide.
                transparentBg.visibility = View.VISIBLE
                val alphaAnimation = AlphaAnimation(0f, 1f)
                alphaAnimation.duration = 300
                alphaAnimation.start()
                transparentBg.startAnimation(alphaAnimation)
                menuBtn.setImageResource(R.drawable.close_icon)
                isMenuShow = true
            }
        }

        findViewById<View>(R.id.activity_menu_toolbar_logout).setOnClickListener(ToolbarLogoutClickListener(this))

        findViewById<View>(R.id.activity_menu_settings).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        initReadNewsCount()
        setVerifyTitle()

        findViewById<View>(R.id.activity_menu_show_about).setOnClickListener {
            hideMenu()
            val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_about_app, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
        }

        findViewById<View>(R.id.activity_menu_card_personal_data).setOnClickListener {
            hideMenu()
            // Phone and both codes go out here and come back in onActivityResult under
            // REQUEST_CHANGE_DATA, where loginModel is updated from them.
            startActivityForResult(Intent(this, PersonalDataActivity::class.java)
                    .putExtra("UCODE", loginModel!!.user.advCode)
                    .putExtra("PHONE", loginModel!!.user.phone)
                    .putExtra("PMCODE", loginModel!!.user.pmCode)
                    .putExtra("NAME", "${loginModel!!.user.name} ${loginModel!!.user.surname}"),
                    REQUEST_CHANGE_DATA)
        }

        findViewById<View>(R.id.activity_menu_operation_history).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        findViewById<View>(R.id.activity_menu_add_cash).setOnClickListener {
            hideMenu()
            startActivityForResult(Intent(this, ConvertMoneyActivity::class.java)
                    .putExtra("UCODE", loginModel!!.user.advCode)
                    .putExtra("UID", loginModel!!.user.unicId)
                    .putExtra("PMCODE", loginModel!!.user.pmCode)
                    .putExtra("IS_VERIFY", loginModel!!.user.isVerified)
                    .putExtra("LOGIN", loginModel!!.user.login), REQUEST_CONVERT_MONEY)
        }

        findViewById<View>(R.id.activity_menu_news).setOnClickListener {
            hideMenu()
            startActivityForResult(Intent(this, NewsActivity::class.java), REQUEST_NEWS_READ)
        }

        findViewById<View>(R.id.activity_menu_statistics).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, StatisticsActivity::class.java))
        }

        findViewById<View>(R.id.activity_menu_my_orders).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, OrderActivity::class.java)
                    .putExtra("UCODE", loginModel!!.user.advCode)
                    .putExtra("UID", loginModel!!.user.unicId)
                    .putExtra("PMCODE", loginModel!!.user.pmCode)
                    .putExtra("IS_VERIFY", loginModel!!.user.isVerified)
                    .putExtra("LOGIN", loginModel!!.user.login))
        }

        findViewById<View>(R.id.activity_menu_cashback_list).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, CashbackActivity::class.java))
        }

        findViewById<View>(R.id.activity_menu_qr_code).setOnClickListener(ShowQrCodeListener(this))

        findViewById<View>(R.id.activity_menu_verification).setOnClickListener {
            // Only unverified users (isVerified 0) reach VerificationActivity, and any other value
            // shows the verified toast. The sent flags are turned from 1/0 ints into booleans
            // here, and onActivityResult turns them back.
            if (loginModel!!.user.isVerified == 0) {
                hideMenu()
                startActivityForResult(Intent(this, VerificationActivity::class.java)
                        .putExtra("IS_PHOTO_SEND", loginModel!!.user.isPhotoSend == 1)
                        .putExtra("IS_SKYPE_SEND", loginModel!!.user.isSkypeSend == 1), REQUEST_VERIFICATION)
            } else {
                toast(this, getString(R.string.account_is_verify))
            }
        }

        findViewById<View>(R.id.activity_menu_uplife_course).setOnClickListener(UpLifeListener(this))

        findViewById<View>(R.id.activity_menu_support).setOnClickListener {
            // Unlike the other items this one leaves the menu open; it opens the URI held in the
            // contact_11 string resource with ACTION_VIEW.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_11))))
        }

        findViewById<View>(R.id.activity_menu_group).setOnClickListener {
            // Only isVerified equal to 1 opens the group screen; 0 or any other value shows the
            // not-verified toast.
            if (loginModel!!.user.isVerified == 1) {
                hideMenu()
                startActivity(Intent(this, MyGroupActivity::class.java)
                        .putExtra("USER_LOGIN", loginModel!!.user.login)
                        .putExtra("USER_CHAT", loginModel!!.user.chat)
                        .putExtra("USER_ID", loginModel!!.user.id))
            } else {
                toast(this, getString(R.string.account_not_verify_go_to))
            }
        }

        findViewById<View>(R.id.activity_menu_summary_table).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SummaryActivity::class.java))
        }

        findViewById<View>(R.id.activity_menu_gratitude).setOnClickListener(GratitudeListener(this))
    }

    // Ticks every second and shows the current GMT time and date
    private fun initClock() {
        // The Handler binds to the looper of the thread running onCreate, which is the main
        // thread, so the runnable may update views directly.
        timeHandler = Handler()

        // Runs once straight away through post below and then reposts itself every 1000 ms; only
        // onDestroy removes it, so it keeps ticking while the activity is paused.
        secondsTimer = Runnable {
            // The formatters get the GMT zone themselves, so the process-wide default time zone
            // that the rest of the app and the phone use stays as it is.
            val gmt = TimeZone.getTimeZone("GMT")
            val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = gmt }
            time.text = formatter.format(Calendar.getInstance(gmt).time).toString()

            val formatterDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply { timeZone = gmt }
            // The date line carries a fixed "GMT+0" label to match the zone set on both
            // formatters.
            date.text = formatterDate.format(Calendar.getInstance(gmt).time) + "  |  GMT+0"

            timeHandler!!.postDelayed(secondsTimer, 1000)
        }

        timeHandler!!.post(secondsTimer)
    }

    // Shows the next onboarding hint depending on verification and filled-in codes
    private fun initAppInstruction() {
        // Only the first matching branch runs, so at most one hint shows per call. Unverified
        // users always get step 1, and verified users with both advCode and pmCode empty get step
        // 2. All others get step 3 and then, on a later call, step 4.
        if (loginModel!!.user.isVerified == 0) {
            if (Application.payment.sharedPreferences.getBoolean(IS_INSTRUCTION_1_NEED_SHOW, true)) {
                Viewer.initAppInstructionDialog(this, getString(R.string.instruction_step_1), IS_INSTRUCTION_1_NEED_SHOW, false)
            }
        } else if (loginModel!!.user.advCode == "" && loginModel!!.user.pmCode == "") {
            if (Application.payment.sharedPreferences.getBoolean(IS_INSTRUCTION_2_NEED_SHOW, true)) {
                Viewer.initAppInstructionDialog(this, getString(R.string.instruction_step_2), IS_INSTRUCTION_2_NEED_SHOW, false)
            }
        } else if (Application.payment.sharedPreferences.getBoolean(IS_INSTRUCTION_3_NEED_SHOW, true)) {
            // Step 3 is the one hint whose flag is cleared right here, so the next call of this
            // method, from onRefresh or a data-change result, moves on to the step 4 check.
            DialogHelper.dialogOK(this, getString(R.string.instruction_step_3))
            Application.payment.sharedPreferences
                    .edit()
                    .putBoolean(IS_INSTRUCTION_3_NEED_SHOW, false)
                    .apply()
        } else if (Application.payment.sharedPreferences.getBoolean(IS_INSTRUCTION_4_NEED_SHOW, true)) {
            Viewer.initAppInstructionDialog(this, getString(R.string.instruction_step_4), IS_INSTRUCTION_4_NEED_SHOW, true)
        }
    }

    private fun getData() {
        // Only error code "16" forces a logout. Other failures only hide the progress views.
        Application.payment.getData { success, data, error ->
            progress.visibility = View.VISIBLE

            // On success, the same limit views that onCreate filled are rewritten from the fresh
            // data, and isVerified and chat are copied into loginModel; name, coins and the other
            // header fields keep their values.
            if (success) {
                progress.visibility = View.GONE
                refreshLayout.isRefreshing = false
                dayLimit.text = Global.validateNumber(data!!.limit)
                dayLimitResidue.text = Global.validateNumber(data.remainderLimit)
                personalLimit.text = Global.validateNumber(data.myLimit)
                personalLimitResidue.text =
                        if (!data.isSale) {
                            Global.validateNumber(data.myRemainderLimit)
                        } else {
                            getString(R.string.unlim)
                        }

                exchange.text = Global.validateNumber(data.course) + "USD"
                personalLimitPercent.text = "${(data.myRemainderLimit.toInt() * 100) / data.myLimit.toInt().coerceAtLeast(1)}%"
                dayLimitPercent.text = "${(data.remainderLimit.toInt() * 100) / data.limit.toInt().coerceAtLeast(1)}%"
                circleProgressBarPersonal.setProgress(0f)
                circleProgressBarPersonal.setProgressWithAnimation((data.myRemainderLimit.toInt() * 100) / data.myLimit.toInt().coerceAtLeast(1))
                circleProgressBar.setProgress(0f)
                circleProgressBar.setProgressWithAnimation((data.remainderLimit.toInt() * 100) / data.limit.toInt().coerceAtLeast(1))
                // Copying isVerified before setVerifyTitle lets the verified and not-verified
                // banners switch after a reload; the verification and group menu items read this
                // same field.
                loginModel!!.user.isVerified = data.isVerified
                loginModel!!.user.chat = data.chat
                setVerifyTitle()
            } else if (error == ERROR_OUTDATED_VERSION) {
                logout()
            } else {
                progress.visibility = View.GONE
                refreshLayout.isRefreshing = false
            }
        }
    }

    fun logout() {
        // Opens the login screen with the IS_LOGOUT extra set to true, through the
        // startActivityWithClearBackStack helper.
        startActivityWithClearBackStack(this, Intent(this, LoginActivity::class.java).putExtra("IS_LOGOUT", true))
    }

    private fun setVerifyTitle() {
        val accountNotVerifyView = findViewById<View>(R.id.activity_menu_account_not_verify)

        // The two banners are set in opposite ways. An isVerified value other than 0 or 1 changes
        // neither view, so both keep their previous state.
        if (loginModel!!.user.isVerified == 1) {
            accountNotVerifyView.visibility = View.GONE
        } else if (loginModel!!.user.isVerified == 0) {
            accountNotVerifyView.visibility = View.VISIBLE
        }

        val accountVerifyView = findViewById<View>(R.id.activity_menu_account_verify)

        if (loginModel!!.user.isVerified == 1) {
            accountVerifyView.visibility = View.VISIBLE
        } else if (loginModel!!.user.isVerified == 0) {
            accountVerifyView.visibility = View.GONE
        }
    }

    private fun initReadNewsCount() {
        val newsIndicator = findViewById<View>(R.id.activity_menu_messages_indicator)
        val newsCount = findViewById<TextView>(R.id.activity_menu_news_count)
        val newsCountContainer = findViewById<View>(R.id.activity_menu_news_count_container)

        // Counts above 99 are capped at "99" so the badge text stays at two digits, and 150 unread
        // shows 99. Zero or a negative count hides both the indicator and the badge.
        if (loginModel!!.user.lastLookingNews > 0) {
            newsIndicator.visibility = View.VISIBLE
            newsCountContainer.visibility = View.VISIBLE
            if (loginModel!!.user.lastLookingNews <= 99) {
                newsCount.text = loginModel!!.user.lastLookingNews.toString()
            } else {
                newsCount.text = "99"
            }
        } else {
            newsIndicator.visibility = View.GONE
            newsCountContainer.visibility = View.GONE
        }
    }

    fun hideMenu() {
        // Slides the menu right by its own width, off screen; the icon, background and flag change
        // at once rather than after the slide ends.
        menu.animate().translationX(menu.width.toFloat()).start()

        menuBtn.setImageResource(R.drawable.menu_icon)
        // The background is set GONE before its fade-out animation starts.
        transparentBg.visibility = View.GONE
        val alphaAnimation = AlphaAnimation(1f, 0f)
        alphaAnimation.duration = 300
        alphaAnimation.start()
        transparentBg.startAnimation(alphaAnimation)
        isMenuShow = false
    }

    fun shareBitmap(bitmap: Bitmap, fileName: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            // Any exception while writing the file, building the URI or starting the send activity
            // is only printed, so the user sees nothing.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                            this,
                            "com.brivario.provider",
                            UriHelper.writeBitmapToCacheFile(this, bitmap, fileName)
                    )
            )
            intent.type = "image/png"

            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reloads the account data every five minutes
    private fun updateData() {
        // Called from every onResume, so a new Handler and runnable replace the old ones; onPause
        // has already removed the previous callback, which keeps a single reload cycle alive.
        updaterHandler = Handler()

        // The first reload comes only after the full delay, not at once, and each run schedules
        // the next one.
        dataUpdater = Runnable {
            getData()
            setVerifyTitle()
            Log.d("ZZZZ", "data updater")
            updaterHandler!!.postDelayed(dataUpdater, 300000)
        }

        updaterHandler!!.postDelayed(dataUpdater, 300000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both runnables repost themselves, so they are removed here to stop further posts to the
        // views of a destroyed activity.
        timeHandler?.removeCallbacks(secondsTimer)
        updaterHandler?.removeCallbacks(dataUpdater)
    }

    override fun onPause() {
        super.onPause()
        // Stops periodic reloads while the screen is not in the foreground; the clock is not
        // stopped here.
        updaterHandler?.removeCallbacks(dataUpdater)
    }

    override fun onRefresh() {
        // A pull reloads data and then re-checks which onboarding hint to show.
        getData()
        initAppInstruction()
    }

    override fun onResume() {
        super.onResume()
        updateData()
    }

    override fun onBackPressed() {
        // Back first closes an open menu. Only with the menu closed does it ask to exit, and only
        // the Yes button passes the press on to the superclass.
        if (isMenuShow) {
            hideMenu()
        } else {
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_exit_app))
                    .setPositiveButton(getString(R.string.yes)) { _, _ -> super.onBackPressed() }
                    .setNegativeButton(getString(R.string.cancel), DismissDialogListener)
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK, and unknown request codes, are ignored. After a data
        // change the codes are replaced and initAppInstruction runs again, because its step 2
        // choice depends on advCode and pmCode being empty.
        if (requestCode == REQUEST_CHANGE_DATA && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The !! calls require PersonalDataActivity to return all three extras whenever it
                // sets RESULT_OK with data.
                loginModel!!.user.phone = data.extras!!.getString("PHONE")!!
                loginModel!!.user.advCode = data.extras!!.getString("UCODE")!!
                loginModel!!.user.pmCode = data.extras!!.getString("PMCODE")!!
                initAppInstruction()
            }
        } else if (requestCode == REQUEST_NEWS_READ && resultCode == Activity.RESULT_OK) {
            // Reading news clears the unread count locally, which hides the indicator through
            // initReadNewsCount.
            loginModel!!.user.lastLookingNews = 0
            initReadNewsCount()
        } else if (requestCode == REQUEST_CONVERT_MONEY && resultCode == Activity.RESULT_OK) {
            // Converting money changes the limits, so the data is reloaded.
            getData()
        } else if (requestCode == REQUEST_VERIFICATION && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Each flag is changed only when its key is present, and it is stored back as 1 or
                // 0 to match the == 1 checks made when the verification screen is launched.
                if (data.extras!!.containsKey("IS_PHOTO_SEND")) {
                    loginModel!!.user.isPhotoSend = if (data.extras!!.getBoolean("IS_PHOTO_SEND")) 1 else 0
                }

                if (data.extras!!.containsKey("IS_SKYPE_SEND")) {
                    loginModel!!.user.isSkypeSend = if (data.extras!!.getBoolean("IS_SKYPE_SEND")) 1 else 0
                }
            }
        }
    }
}
