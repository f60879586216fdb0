/*
 * Shows a four-page history screen: a ViewPager whose pages (notifications, sales, shopping and
 * exchange-rate graphs) are all built when the adapter is created, and each page fills itself from
 * asynchronous callbacks on Application.payment. Four step views act as tabs: clicking one
 * disables itself, enables the other three and scrolls the pager to its page. The adapter lists
 * notifications first, so step1 to step3 map to pager items 1 to 3 and step4 maps to item 0. All
 * pages share one progress overlay, which is shown in onCreate and hidden by the callbacks, so it
 * disappears when the first of them hides it.
 */
package com.brivario.MenuActivities

import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries
import com.brivario.Adapters.NotificationsAdapter
import com.brivario.Adapters.OperationIncomingAdapter
import com.brivario.Adapters.OperationOutgoingAdapter
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.Components.Viewer
import com.brivario.CourseValue
import com.brivario.MySale
import com.brivario.MyShopping
import com.brivario.R
import com.brivario.Utils.toast

class HistoryActivity : BaseActivity() {

    /**
     * Tab views: the one that is disabled marks the page being shown.
     */
    private lateinit var step1: View
    private lateinit var step2: View
    private lateinit var step3: View
    private lateinit var step4: View

    /**
     * Shared overlay that every page's request callbacks hide, and that the graph spinner shows
     * again.
     */
    private lateinit var progress: ViewGroup

    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // Starts visible because building the pager below fires the first network request of every
        // page at once.
        progress = findViewById<ViewGroup>(R.id.progress_bar).apply {
            visibility = View.VISIBLE
        }

        handler = Handler()

        findViewById<View>(R.id.activity_history_data_back).setOnClickListener { finish() }
        findViewById<View>(R.id.activity_history_data_help).setOnClickListener {
            Viewer.initTextInfoDialog(this, getString(R.string.history_instruction))
        }

        // Must run after progress is assigned, since the page builders' callbacks read that
        // lateinit field.
        initPagerView()
    }

    private fun initPagerView() {
        // Init steps views
        this.step1 = findViewById(R.id.activity_history_data_step_1)
        this.step2 = findViewById(R.id.activity_history_data_step_2)
        this.step3 = findViewById(R.id.activity_history_data_step_3)
        this.step4 = findViewById(R.id.activity_history_data_step_4)

        val content = findViewById<ViewPager>(R.id.activity_history_data_content)

        // Page index = step number, because the notifications view sits at index 0 of the adapter
        // list.
        step1.setOnClickListener {
            step1.isEnabled = false
            step2.isEnabled = true
            step3.isEnabled = true
            step4.isEnabled = true

            content.setCurrentItem(1, true)
        }
        step2.setOnClickListener{
            step1.isEnabled = true
            step2.isEnabled = false
            step3.isEnabled = true
            step4.isEnabled = true

            content.setCurrentItem(2, true)
        }
        step3.setOnClickListener{
            step1.isEnabled = true
            step2.isEnabled = true
            step3.isEnabled = false
            step4.isEnabled = true

            content.setCurrentItem(3, true)
        }
        step4.setOnClickListener{
            step1.isEnabled = true
            step2.isEnabled = true
            step3.isEnabled = true
            step4.isEnabled = false

            // Item 0 is the notifications view, the first entry of the adapter's list.
            content.setCurrentItem(0, true)
        }

        // Sets the starting tab state to step4 selected and the other three enabled; this matches
        // the pager's first item, the notifications page.
        step4.callOnClick()

        content.adapter = object: PagerAdapter() {
            // Built once, up front: each page keeps its loaded data because the same View
            // instances are re-added when the pager brings them back.
            val views = listOf(
                makeStep4View(),
                makeStep1View(),
                makeStep2View(),
                makeStep3View()
            )

            // The key returned by instantiateItem is the page View itself, so identity comparison
            // is enough.
            override fun isViewFromObject(view: View, item: Any): Boolean = view == item

            override fun getCount() = views.size

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Adds the cached view; destroyItem removes it again, so the view has no parent
                // when it is re-added later.
                container.addView(views[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return views[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
    }

    /**
     * Sales history with paging: the first request loads page 0 and attaches the adapter, and each
     * tap on "more" asks for the next page number and appends the result.
     */
    fun makeStep1View(): View {
        // Page counter captured by the "more" listener; it is advanced before the request, so a
        // failed or empty page is still skipped on the next tap.
        var index = 0
        val root = LayoutInflater.from(this)
            .inflate(R.layout.history_step_1, null, false)

        val operationContent = root.findViewById<RecyclerView>(R.id.history_step_1_content)
        val operationData = ArrayList<MySale>()
        operationContent.layoutManager = LinearLayoutManager(this)

        // Appends one page; the safe call on the adapter skips the notify when the first load
        // never attached one.
        fun updateHistory(id: Int) {
            Application.payment.getMyListSale(id) { success, result, error ->
                if (success && result != null && result.isNotEmpty()) {
                    operationData.addAll(result.toList())
                    // The inserted range starts at the old size: 20 rows plus 10 new gives start
                    // 20, count 10.
                    operationContent.adapter?.notifyItemRangeInserted(operationData.size - result.size, result.size)
                    // With 30 rows after adding 10, this scrolls to 30 - 10 = 20, the first new one.
                    operationContent.scrollToPosition(operationData.size - result.toList().size)
                }
            }
        }

        // A non-empty first page attaches the adapter over operationData; a failed or empty one
        // hides "more" and shows the empty placeholder instead.
        Application.payment.getMyListSale(index) { success, result, error ->
            if(success && result != null && result.isNotEmpty()) {
                progress.visibility = View.GONE
                operationData.addAll(result.toList())
                operationContent.adapter = OperationIncomingAdapter(operationData)
            } else {
                root.findViewById<View>(R.id.history_step_1_more).visibility = View.GONE
                root.findViewById<View>(R.id.history_step_1_empty).visibility = View.VISIBLE
                progress.visibility = View.GONE
            }
        }

        root.findViewById<View>(R.id.history_step_1_more).setOnClickListener {
            index++
            updateHistory(index)
        }

        return root
    }

    /**
     * Same paging scheme as makeStep1View, but for purchases via getMyListShopping and
     * OperationOutgoingAdapter.
     */
    fun makeStep2View(): View {
        var index = 0
        val root = LayoutInflater.from(this)
            .inflate(R.layout.history_step_2, null, false)

        val operationContent = root.findViewById<RecyclerView>(R.id.history_step_2_content)
        val operationData = ArrayList<MyShopping>()
        operationContent.layoutManager = LinearLayoutManager(this)

        fun updateHistory(id: Int) {
            Application.payment.getMyListShopping(id) { success, result, error ->
                if (success && result != null && result.isNotEmpty()) {
                    operationData.addAll(result.toList())
                    // Same range arithmetic as the sales page: the new rows start at the size
                    // before addAll.
                    operationContent.adapter?.notifyItemRangeInserted(operationData.size - result.size, result.size)
                    operationContent.scrollToPosition(operationData.size - result.toList().size)
                }
            }
        }

        // Success with data attaches the list; otherwise "more" is hidden and the empty
        // placeholder shown.
        Application.payment.getMyListShopping(index) { success, result, error ->
            if(success && result != null && result.isNotEmpty()) {
                progress.visibility = View.GONE
                operationData.addAll(result.toList())
                operationContent.adapter = OperationOutgoingAdapter(operationData)
            } else {
                root.findViewById<View>(R.id.history_step_2_more).visibility = View.GONE
                root.findViewById<View>(R.id.history_step_2_empty).visibility = View.VISIBLE
                progress.visibility = View.GONE
            }
        }

        root.findViewById<View>(R.id.history_step_2_more).setOnClickListener {
            index++
            updateHistory(index)
        }

        return root
    }

    /**
     * Two rate graphs: the upper one is loaded once with getCourseValues(4), and the lower one is
     * reloaded with getCourseValues(position) each time the spinner selection changes.
     */
    fun makeStep3View(): View {
        val root = LayoutInflater.from(this)
            .inflate(R.layout.history_step_3, null, false)

        val graphFuture = root.findViewById<GraphView>(R.id.graph_course_future)


        // Plots the values as points at x = 1..n; only the success branch hides the overlay, and
        // result is force-unwrapped there.
        fun setFutureCourseValues() {
            Application.payment.getCourseValues(4) {
                    success, result, error ->
                if(success) {
                    val series = ArrayList<DataPoint>()
                    for( i in 0 until result!!.size)
                        series.add(
                            DataPoint((i + 1).toDouble(), result[i].exchange.toDouble())
                        )

                    val lineGraphSeries = LineGraphSeries(series.toTypedArray())
                    lineGraphSeries.isDrawDataPoints = true
                    lineGraphSeries.dataPointsRadius = 5f
                    lineGraphSeries.thickness = 3
                    // Maps the tapped x back to the list: the point at x = 3 shows result[2]'s
                    // date and its y with two decimals.
                    lineGraphSeries.setOnDataPointTapListener { x, y ->
                        toast(
                            this,
                            "дата: ${result[y.x.toInt() - 1].date} " +
                                "курс: ${String.format("%.2f", y.y)}"
                        )
                    }

                    graphFuture.addSeries(lineGraphSeries)
                    graphFuture.viewport.isScalable = true
                    graphFuture.viewport.setMinX(1.0)
                    // The viewport spans exactly the points: 5 values give x from 1 to 5.
                    graphFuture.viewport.setMaxX(series.size.toDouble())

                    graphFuture.gridLabelRenderer.isHorizontalLabelsVisible = false
                    graphFuture.gridLabelRenderer.gridColor = ContextCompat.getColor(this, R.color.color_white)
                    graphFuture.gridLabelRenderer.horizontalLabelsColor = ContextCompat.getColor(this, R.color.color_white)
                    graphFuture.gridLabelRenderer.verticalLabelsColor = ContextCompat.getColor(this, R.color.color_white)

                    progress.visibility = View.GONE
                }
            }
        }

        // Redraws the history graph for one selection; removeAllSeries keeps a new selection from
        // stacking its line on the previous one.
        fun setHistoryCourseValues(values: ArrayList<CourseValue>) {
            val series = ArrayList<DataPoint>()
            for( i in 0 until values.size)
                series.add(
                    DataPoint((i + 1).toDouble(), values[i].exchange.toDouble())
                )

            val graph = root.findViewById<GraphView>(R.id.graph_course_history)
            val lineGraphSeries = LineGraphSeries(series.toTypedArray())

            // An empty list has no first point and gives an empty graph from 0 to 0.
            var maxY = series.firstOrNull()?.y ?: 0.0
            var minY = series.firstOrNull()?.y ?: 0.0

            // Finds the y range so the viewport can be fitted to the data rather than left to the
            // library.
            for (point in series){
                if(point.y > maxY) maxY = point.y
                if(point.y < minY) minY = point.y
            }

            // A flat series such as all 2.5 would give a zero-height range, so the bottom drops to
            // 0 and the viewport becomes 0 to 2.5.
            if(maxY == minY) minY = 0.0

            graph.removeAllSeries()
            graph.addSeries(lineGraphSeries)

            lineGraphSeries.isDrawDataPoints = true
            lineGraphSeries.dataPointsRadius = 5f
            lineGraphSeries.thickness = 3

            graph.viewport.isScalable = true
            graph.viewport.setMinX(1.0)
            graph.viewport.setMaxX(series.size.toDouble())
            graph.viewport.setMinY(minY)
            graph.viewport.setMaxY(maxY)

            graph.gridLabelRenderer.isHorizontalLabelsVisible = false
            graph.gridLabelRenderer.gridColor = ContextCompat.getColor(this, R.color.color_white)
            graph.gridLabelRenderer.horizontalLabelsColor = ContextCompat.getColor(this, R.color.color_white)
            graph.gridLabelRenderer.verticalLabelsColor = ContextCompat.getColor(this, R.color.color_white)

            lineGraphSeries.setOnDataPointTapListener { x, y ->
                toast(
                    this,
                    "дата: ${values[y.x.toInt() - 1].date} " +
                        "курс: ${String.format("%.2f", y.y)}"
                )
            }
        }

        // The upper graph loads once, as the page is built; the spinner never touches it.
        setFutureCourseValues()

        // Spinner entries come from the list_graphics_course array, and their positions are the
        // codes sent to getCourseValues below.
        val arraySpinner = ArrayAdapter.createFromResource(
            this,
            R.array.list_graphics_course, R.layout.item_spinner
        )
        arraySpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        root.findViewById<Spinner>(R.id.history_step_3_spinner).apply {
            adapter = arraySpinner
            // Android's Spinner reports its initial selection once laid out, so the history graph
            // loads without a user action.
            onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
                override fun onNothingSelected(parent: AdapterView<*>?) { }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    itemSelected: View?,
                    selectedItemPosition: Int,
                    selectedId: Long
                ) {
                    // Shown on every selection and hidden when the request answers.
                    progress.visibility = View.VISIBLE
                    // Each position from 0 to 3 requests getCourseValues with that same number;
                    // any other position makes no request.
                    when (selectedItemPosition) {
                        0 -> {
                            Application.payment.getCourseValues(0) { success, result, error ->
                                if(success) {
                                    setHistoryCourseValues(result!!)
                                }
                                // Hidden whether or not the request succeeded, unlike the upper
                                // graph's loader.
                                progress.visibility = View.GONE
                            }
                        }
                        1 -> {
                            Application.payment.getCourseValues(1) { success, result, error ->
                                if(success) {
                                    setHistoryCourseValues(result!!)
                                }
                                progress.visibility = View.GONE
                            }
                        }
                        2 -> {
                            Application.payment.getCourseValues(2) { success, result, error ->
                                if(success) {
                                    setHistoryCourseValues(result!!)
                                }
                                progress.visibility = View.GONE
                            }
                        }
                        3 -> {
                            Application.payment.getCourseValues(3) { success, result, error ->
                                if(success) {
                                    setHistoryCourseValues(result!!)
                                }
                                progress.visibility = View.GONE
                            }
                        }
                        else -> null
                    }
                }
            }
        }

        return root
    }

    /**
     * Notification list loaded once: success with items attaches the adapter and hides the
     * overlay, success with none shows the empty placeholder, and a failure changes nothing.
     */
    fun makeStep4View(): View {
        val root = LayoutInflater.from(this)
            .inflate(R.layout.history_step_4, null, false)
        val content = root.findViewById<RecyclerView>(R.id.history_step_4_content)
        content.layoutManager = LinearLayoutManager(this)

        Application.payment.getNotifications { success, result, error ->
            if(success) {
                // Only this non-empty branch hides the shared overlay.
                if (result != null && result.isNotEmpty()) {
                    progress.visibility = View.GONE
                    content.adapter = NotificationsAdapter(result)
                } else {
                    root.findViewById<View>(R.id.history_step_4_empty).visibility = View.VISIBLE
                }
            }
        }

        return root
    }
}
