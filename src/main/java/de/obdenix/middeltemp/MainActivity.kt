/*
 * Shows live weather readings pushed over a WebSocket and raises warnings from them. On creation
 * it loads a properties file from assets, creates the notification channels and binds the views.
 * It then replays the last cached message from SharedPreferences through updateUi and connects.
 * Each incoming JSON message goes from onMessage to updateUi on the UI thread, which fills the
 * reading texts and trend arrows, rebuilds the archive list and handles the temperature and dwd
 * warnings. Warning notifications are limited by timestamps stored in the same preferences that
 * cache the message. onRestart, the swipe gesture and the refresh menu item reconnect, and
 * onDestroy closes the client.
 */
package de.obdenix.middeltemp

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import de.obdenix.middeltemp.update.AppData
import de.obdenix.middeltemp.update.DateFormats
import de.obdenix.middeltemp.update.TextRowBuilder
import de.obdenix.middeltemp.units.HumidityUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URI
import java.net.URISyntaxException
import java.text.ParseException
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {

    private lateinit var moreInfoButton: Button
    private lateinit var noInternetText: TextView
    private lateinit var tempText: TextView
    private lateinit var humText: TextView
    private lateinit var pressText: TextView
    private lateinit var ortText: TextView
    private lateinit var archiveLayout: LinearLayout
    private lateinit var trendArrowTemp: ImageView
    private lateinit var trendArrowHum: ImageView
    private lateinit var trendArrowPress: ImageView
    private lateinit var tempSymbol: ImageView
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var webSocket: WebSocketClient
    private val tempWarnChannelId = "MiddelTemp_TempWarn"
    private val dwdWarnChannelId = "MiddelTemp_DwdWarn"
    /**
     * Filled from config_release.properties in onCreate; connectWebSocket reads the server address
     * from it, so loading must happen before the first connect.
     */
    private val config = Properties()

    /**
     * Built once with this activity as context and changed for each temperature warning; notify
     * uses id 1, so a new warning replaces the one still shown.
     */
    private val tempWarnNotification = NotificationCompat.Builder(this, tempWarnChannelId).apply {
        setSmallIcon(R.drawable.temp_symbol)
        setPriority(NotificationCompat.PRIORITY_DEFAULT)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        setAutoCancel(true)
    }

    /**
     * Same pattern for dwd warnings, posted under id 2, so it never replaces a temperature
     * warning.
     */
    private val dwdWarnNotification = NotificationCompat.Builder(this, dwdWarnChannelId).apply {
        setSmallIcon(R.drawable.temp_symbol)
        setPriority(NotificationCompat.PRIORITY_DEFAULT)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        setAutoCancel(true)
    }

    /**
     * Divides the integer trend by max, clamps the quotient to -90..90 and subtracts it from 90. A
     * trend of 0 gives 90; trend 25 with max 50 gives 0.5 and so 89.5. Because the clamp acts on
     * the quotient, a max of 50 only reaches 0 or 180 at trends of 4500 or more in either
     * direction.
     */
    private fun trendRotation(trend: Int, max: Float): Float {
        val angle = trend / max

        return 90f - when {
            angle > 90f -> 90f
            angle < -90f -> -90f
            else -> angle
        }
    }

    /**
     * Clears the layout first, so each message replaces the archive rather than adding to it. Null
     * entries are skipped. Every other day adds five rows: its name, high, low, average and mid
     * value. A day missing any key throws JSONException.
     */
    private fun showArchive(archive: JSONArray) {
        archiveLayout.removeAllViews()
        for (i in 0 until archive.length()) {
            if (archive[i] != JSONObject.NULL) {
                val day = archive[i] as JSONObject
                val name = day.getString("name")
                // archive_line receives the formatted temperature and the time string, and the
                // label is put in front of the formatted result.
                val high = resources.getString(R.string.archive_line).format(
                    AppData.tempUnit.format(day.getJSONObject("high").getInt("temp")),
                    day.getJSONObject("high").getString("time")
                ).let { "Höchstwert: $it" }
                val low = resources.getString(R.string.archive_line).format(
                    AppData.tempUnit.format(day.getJSONObject("low").getInt("temp")),
                    day.getJSONObject("low").getString("time")
                ).let { "Tiefstwert: $it" }
                val avg = "Durchschnitt: ${AppData.tempUnit.format(day.getInt("avg"))}"
                val mid = "Mittelwert: ${AppData.tempUnit.format(day.getInt("mid"))}"

                // The name row uses a text size of 26 and its own margins, while the four value
                // rows share size 20.
                val newNameText = TextRowBuilder(this).apply {
                    setText(name, 26f, View.TEXT_ALIGNMENT_CENTER)
                    setTextColor(Color.WHITE)
                    setMargins(25f, 6f)
                }.build()
                archiveLayout.addView(newNameText)

                val newHighText = TextRowBuilder(this).apply {
                    setText(high, 20f, View.TEXT_ALIGNMENT_CENTER)
                    setTextColor(Color.WHITE)
                    setMargins(2f, 0f)
                }.build()
                archiveLayout.addView(newHighText)

                val newLowText = TextRowBuilder(this).apply {
                    setText(low, 20f, View.TEXT_ALIGNMENT_CENTER)
                    setTextColor(Color.WHITE)
                    setMargins(2f, 0f)
                }.build()
                archiveLayout.addView(newLowText)

                val newAvgText = TextRowBuilder(this).apply {
                    setText(avg, 20f, View.TEXT_ALIGNMENT_CENTER)
                    setTextColor(Color.WHITE)
                    setMargins(2f, 0f)
                }.build()
                archiveLayout.addView(newAvgText)

                val newMidText = TextRowBuilder(this).apply {
                    setText(mid, 20f, View.TEXT_ALIGNMENT_CENTER)
                    setTextColor(Color.WHITE)
                    setMargins(2f, 0f)
                }.build()
                archiveLayout.addView(newMidText)
            }
        }
    }

    /**
     * Handles four independent sections keyed by temp, archiv, warn and dwd, so a message may
     * carry any subset. For warn and dwd, a null value resets the display, while a missing key
     * leaves the previous state. A message that is only "{}" changes nothing but the network
     * indicator.
     */
    private fun updateUi(dataObj: JSONObject) {
        if (!isNetworkConnected())
            // Evaluated on every message, including the cached replay at start.
            noInternetText.visibility = View.VISIBLE
        else
            noInternetText.visibility = View.GONE
        // Check if message is weatherdata
        if (dataObj.has("temp")) {
            // Get valdif object of data
            val valDif = dataObj.getJSONObject("valdif")

            // Update UI elements with new data
            tempText.text = AppData.tempUnit.format(dataObj.getInt("temp"))
            tempText.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorWhite))
            tempText.setBackgroundResource(android.R.color.transparent)
            // Trends come from the valdif object. Temperature and humidity divide by 50, pressure
            // by 20, so a pressure trend of 20 tilts the arrow by 1 degree.
            trendArrowTemp.rotation = trendRotation(valDif.getInt("temp"), 50f)

            humText.text = HumidityUnit.RELPERCENT.format(dataObj.getInt("hum"))
            humText.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorWhite))
            humText.setBackgroundResource(android.R.color.transparent)
            trendArrowHum.rotation = trendRotation(valDif.getInt("hum"), 50f)

            pressText.text = AppData.pressureUnit.format(dataObj.getInt("press"))
            pressText.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorWhite))
            pressText.setBackgroundResource(android.R.color.transparent)
            trendArrowPress.rotation = trendRotation(valDif.getInt("press"), 20f)

            // The date string is parsed with the input format and printed with the output format.
            // A ParseException here ends updateUi, and onMessage logs it.
            val date = DateFormats.output.format(DateFormats.input.parse(dataObj.getString("date")))
            val location = AppData.locationStore.findLocation(dataObj.getString("ort"))
            ortText.text = resources.getString(R.string.measured_on).format(date, location.name, location.zone, location.altitude)

            // Write data to local user settings once it is shown, for the next start
            editor.putString("tempData", dataObj.toString())
            // The whole message is stored, so any archiv, warn or dwd parts in it are replayed at
            // the next start. That replay can post a notification again once the hour has passed.
            editor.apply()
        }
        if (dataObj.has("archiv")) {
            val archive = dataObj.getJSONArray("archiv")
            showArchive(archive)
        }
        // Ids 1 and 2 insert the "below" string, and ids 3 and 4 insert "above". For example, id 2
        // picks the very-low icon and title. An id outside 1..4 keeps the plain icon and leaves
        // the title empty.
        if (dataObj.has("warn") && !dataObj.isNull("warn")) {
            val warning = dataObj.getJSONObject("warn")
            val warnId = warning.getInt("id")
            val warnThreshold = warning.getInt("percent")
            val warnTemp = AppData.tempUnit.format(warning.getInt("temp"))

            var warnIcon = ContextCompat.getDrawable(this, R.drawable.temp_symbol)
            var warnTitle = ""
            var warnMessage = getString(R.string.message_warn_base).format(
                warnThreshold,
                getString(if (warnId < 3) R.string.below else R.string.above),
                warnTemp
            ) + " "

            when (warnId) {
                1 -> {
                    warnIcon = ContextCompat.getDrawable(this, R.drawable.low_temp_symbol)
                    warnTitle = getString(R.string.title_warn_low_temp)
                    warnMessage += getString(R.string.message_warn_low_temp)
                }
                2 -> {
                    warnIcon = ContextCompat.getDrawable(this, R.drawable.very_low_temp_symbol)
                    warnTitle = getString(R.string.title_warn_very_low_temp)
                    warnMessage += getString(R.string.message_warn_very_low_temp)
                }
                3 -> {
                    warnIcon = ContextCompat.getDrawable(this, R.drawable.high_temp_symbol)
                    warnTitle = getString(R.string.title_warn_high_temp)
                    warnMessage += getString(R.string.message_warn_high_temp)
                }
                4 -> {
                    warnIcon = ContextCompat.getDrawable(this, R.drawable.very_high_temp_symbol)
                    warnTitle = getString(R.string.title_warn_very_high_temp)
                    warnMessage += getString(R.string.message_warn_very_high_temp)
                }
            }
            tempSymbol.setImageDrawable(warnIcon)
            // The listener captures this message's icon, title and text; the next warning replaces
            // it.
            tempSymbol.setOnClickListener {
                val alertDialog = AlertDialog.Builder(this@MainActivity, R.style.ThemeDialogCustom)
                alertDialog.setIcon(warnIcon)
                alertDialog.setTitle(warnTitle)
                alertDialog.setMessage(warnMessage)
                alertDialog.setPositiveButton(getString(R.string.ok), NoOpDialogClickListener.instance)
                alertDialog.show()
            }
            // The last post time is stored under the channel id key. With the default 0, the first
            // warning always notifies. Later warnings within an hour only change the icon and
            // dialog.
            val lastWarnNotify = sharedPreferences.getLong(tempWarnChannelId, 0)
            if (System.currentTimeMillis() - lastWarnNotify >= TimeUnit.HOURS.toMillis(1)) {
                val notificationIntent = Intent(this, MainActivity::class.java).apply {
                    // Clears the task, so tapping the notification starts MainActivity afresh.
                    flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                val notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

                tempWarnNotification.apply {
                    setContentTitle(warnTitle)
                    setContentText(warnMessage)
                    setContentIntent(notificationPendingIntent)
                    setStyle(NotificationCompat.BigTextStyle().bigText(warnMessage))
                }
                with(NotificationManagerCompat.from(this)) {
                    notify(1, tempWarnNotification.build())
                }
                // Uses its own editor and applies at once, apart from the editor field that
                // updateUi uses for the cached message.
                sharedPreferences.edit().putLong(tempWarnChannelId, System.currentTimeMillis()).apply()
            }
        } else if (dataObj.has("warn") && dataObj.isNull("warn")) {
            tempSymbol.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.temp_symbol))
            tempSymbol.setOnClickListener(NoOpViewClickListener.instance)
        }
        // The dwd array travels to DwdInfoActivity as a string extra. Both the button label and
        // the notification text are formatted with the array length, e.g. 3 for three warnings.
        if (dataObj.has("dwd") && !dataObj.isNull("dwd")) {
            val dwd = dataObj.getJSONArray("dwd")
            val dwdActIntent = Intent(this, DwdInfoActivity::class.java).apply {
                putExtra("DWD_DATA", dwd.toString())
            }
            moreInfoButton.setOnClickListener {
                this.startActivity(dwdActIntent)
            }
            moreInfoButton.visibility = View.VISIBLE
            moreInfoButton.text =
                moreInfoButton
                    .resources
                    .getString(R.string.dwd_warning_button)
                    .format(dwd.length())
            // Notification
            val notifyText = resources.getString(R.string.dwd_warning_notify).format(dwd.length())
            // The dwd key keeps its own hourly limit, separate from the temperature warnings.
            val lastDwdWarnNotify = sharedPreferences.getLong(dwdWarnChannelId, 0)
            if (System.currentTimeMillis() - lastDwdWarnNotify >= TimeUnit.HOURS.toMillis(1)) {
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so a tap opens the latest dwd data.
                val notificationPendingIntent = PendingIntent.getActivity(this, 0, dwdActIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                dwdWarnNotification.apply {
                    setContentTitle("Warnung des Deutschen Wetterdienstes")
                    setContentText(notifyText)
                    setContentIntent(notificationPendingIntent)
                    setStyle(NotificationCompat.BigTextStyle().bigText(notifyText))
                }
                with(NotificationManagerCompat.from(this)) {
                    notify(2, dwdWarnNotification.build())
                }
                sharedPreferences.edit().putLong(dwdWarnChannelId, System.currentTimeMillis()).apply()
            }
        } else if (dataObj.has("dwd") && dataObj.isNull("dwd")) {
            // Only hides the button; the last click listener stays attached.
            moreInfoButton.visibility = View.GONE
        }
    }

    /**
     * If the configured address is not a valid URI, the method returns without creating or
     * replacing the client. A previous client is closed before it is replaced.
     */
    private fun connectWebSocket() {
        var uri: URI
        try {
            uri = URI(config.getProperty("webSocket.server"))
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            return
        }
        if (::webSocket.isInitialized) webSocket.close()
        webSocket = object : WebSocketClient(uri) {
            // Runs on the client's thread. It reads AppData.location when the socket opens, so a
            // reconnect after the location changes registers the new id.
            override fun onOpen(serverHandshake: ServerHandshake) {
                Log.i("WebSocket", "Opened -> ${serverHandshake.httpStatusMessage} - ${serverHandshake.httpStatus} ")
                webSocket.send(
                    JSONObject()
                        .put("action", "registerReceiver")
                        .put("location", AppData.location.id)
                        .put("cD", JSONObject()
                            .put("appVersion", 202010)
                            .put("androidVersion", Build.VERSION.RELEASE)
                            .put("manufacturer", Build.MANUFACTURER)
                            .put("model", Build.MODEL)
                        )
                        .toString()
                )
            }

            // Callbacks arrive off the main thread, so view changes go through runOnUiThread. A
            // bad message leaves applied any sections handled before the exception. Only
            // JSONException and ParseException are caught.
            override fun onMessage(msg: String) {
                runOnUiThread {
                    try {
                        updateUi(JSONObject(msg))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }

            // The toast appears only when the server ended the connection. Closes from this class,
            // in connectWebSocket or onDestroy, show nothing.
            override fun onClose(statusId: Int, reason: String, serverHasClosed: Boolean) {
                Log.i("WebSocket", "Closed -> Reason: '$reason' serverHasClosed: '$serverHasClosed' statusId: '$statusId'")
                runOnUiThread {
                    if (serverHasClosed)
                        Toast.makeText(applicationContext, R.string.connection_failed, Toast.LENGTH_SHORT).show()
                }
            }

            // Every error shows a toast, including failed connection attempts.
            override fun onError(e: Exception) {
                Log.i("WebSocket", "Error -> ${e.localizedMessage}")
                runOnUiThread {
                    Toast.makeText(applicationContext, R.string.error_occurred, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Returns at once. The library opens the connection on its own thread, so the callbacks
        // above follow later.
        webSocket.connect()
    }

    /**
     * Channels exist only from Android O. Calling createNotificationChannel again for an existing
     * id does not duplicate it, so running this on every onCreate is harmless. The ids match those
     * given to the two builders.
     */
    private fun createNotificationChannels() {
        // Create the NotificationChannels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.temp_warn_channel_name)
            val descriptionText = getString(R.string.temp_warn_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(tempWarnChannelId, name, importance).apply {
                description = descriptionText
            }
            // Register the NotificationChannels
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.dwd_warn_channel_name)
            val descriptionText = getString(R.string.dwd_warn_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(dwdWarnChannelId, name, importance).apply {
                description = descriptionText
            }
            // Register the NotificationChannels
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns false when the service is unavailable or no network is active.
     */
    private fun isNetworkConnected(): Boolean {
        // Get ConnectivityManager instance
        val connectivityManager: ConnectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false

        // Get NetworkInfo from it
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        // Check if NetworkInfo instance is null, if so, return false, otherwise return connectivity status
        return activeNetworkInfo?.isConnected ?: false
    }

    /**
     * Offline, it shows the notice and does not connect. Online, it connects when no client exists
     * yet, and reconnects when the client is open or closed. A client that is still connecting or
     * closing is left alone.
     */
    private fun checkConnection() {
        val onlineCheck = isNetworkConnected()

        if (!onlineCheck) Log.i("Online", "no")

        // Connect if the webSocket is not initialized yet, and anew if it is open or closed, which
        // registers it again for the chosen location; connectWebSocket closes the previous client
        val webSocketCheck =
            if (!onlineCheck) false
            else if (!::webSocket.isInitialized) true
            else webSocket.isOpen || webSocket.isClosed

        // Going online does not hide the notice here; updateUi hides it with the next message.
        if (!onlineCheck) noInternetText.visibility = View.VISIBLE
        else if (webSocketCheck) {
            Log.i("Online", "yes")
            connectWebSocket()
        }
    }

    /**
     * Order matters. The config must load before checkConnection, the views must be bound before
     * updateUi, and AppData.init must run before the cached replay formats values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityTracker.INSTANCE.track(this)

        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // use closes the asset stream after loading, even if load throws.
        assets.open("config_release.properties").use { config.load(it) }

        // Create notification channels
        createNotificationChannels()

        // Init views
        moreInfoButton = findViewById(R.id.more_info_button)
        noInternetText = findViewById(R.id.no_internet_text)
        tempText = findViewById(R.id.temp_text)
        humText = findViewById(R.id.hum_text)
        pressText = findViewById(R.id.press_text)
        ortText = findViewById(R.id.ort_text)
        trendArrowTemp = findViewById(R.id.trend_arrow_temp)
        trendArrowHum = findViewById(R.id.trend_arrow_hum)
        trendArrowPress = findViewById(R.id.trend_arrow_press)
        tempSymbol = findViewById(R.id.temp_symbol)
        archiveLayout = findViewById(R.id.archive_layout)

        // Open user settings
        sharedPreferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // The editor is kept as a field and reused by updateUi to cache each message.
        editor = sharedPreferences.edit()
        editor.apply()

        // Init AppData class; the old values below are shown in the chosen units
        AppData.init(this)

        // Update UI with old values (from user settings)
        val oldData = sharedPreferences.getString("tempData", "{}")
        // With nothing cached, "{}" is parsed, and only the network indicator is set.
        updateUi(JSONObject(oldData))

        // Check online status and connect if connected to WebSocket server
        checkConnection()

        // Add reconnect listener to the SwipeRefreshLayout
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).apply {
            setOnRefreshListener {
                // reconnect blocks until the connection attempt finishes, so it runs off the main
                // thread. The spinner is then stopped back on the main thread. With no client yet,
                // as after a start offline, a first one connects.
                Thread {
                    if (::webSocket.isInitialized) webSocket.reconnect() else connectWebSocket()
                    runOnUiThread { isRefreshing = false }
                }.start()
            }
        }

        // Log app start
        Log.i("Application", "Started")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onMenuOpened(featureId: Int, menu: Menu?): Boolean {
        // AppData is refreshed whenever the options menu opens with a menu.
        if (menu != null) AppData.refresh()
        return super.onMenuOpened(featureId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.refresh -> {
                // Runs off the main thread for the same blocking reason as the swipe handler, but
                // there is no spinner to stop.
                Thread { if (::webSocket.isInitialized) webSocket.reconnect() else connectWebSocket() }.start()
                true
            }
            R.id.exit -> {
                // Ends the process directly, so onDestroy and its close of the socket do not run.
                exitProcess(0)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs when returning from a stopped state, for example from SettingsActivity. checkConnection
     * then reconnects an open client for the current location.
     */
    override fun onRestart() {
        // Log app restart
        super.onRestart()
        Log.i("Application", "Restarted")

        // Check online status and connect if connected to WebSocket server
        checkConnection()
    }

    override fun onDestroy() {
        // The client holds this activity; a recreated screen connects anew.
        if (::webSocket.isInitialized) webSocket.close()
        super.onDestroy()
    }
}
