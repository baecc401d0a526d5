/*
 * Shows weather warnings, passed in as JSON text, as a column of centered white text rows.
 * onCreate sets up the toolbar, binds the container layout and hands the parsed array to
 * displayWarnings, which appends a fixed block of rows for each warning. The toolbar's up arrow
 * and a back press on a task-root instance both start MainActivity, so the main screen is shown
 * even when this activity is the only one in its task.
 */
package de.obdenix.middeltemp

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import de.obdenix.middeltemp.update.DateFormats
import de.obdenix.middeltemp.update.TextRowBuilder
import org.json.JSONArray
import org.json.JSONObject

class DwdInfoActivity : AppCompatActivity() {

    /**
     * Holds every generated row; the lateinit field throws if read before onCreate assigns it.
     */
    private lateinit var dwdLayout: LinearLayout

    /**
     * Each element must be a JSON object with string keys ONSET, EXPIRES, HEADLINE, DESCRIPTION,
     * CONTACT and SENDERNAME; getString throws JSONException for a missing key, and rows already
     * added for earlier warnings stay in place. An empty array adds nothing.
     */
    private fun displayWarnings(warnings: JSONArray) {
        for (i in 0 until warnings.length()) {
            val warning = warnings[i] as JSONObject
            val onset = warning.getString("ONSET")
            // Both times are converted before any row is added, so a parse failure stops this
            // warning before it leaves a partial block.
            val begin = DateFormats.output.format(DateFormats.input.parse(onset))
            val expires = warning.getString("EXPIRES")
            val end = DateFormats.output.format(DateFormats.input.parse(expires))
            run {
                val headline = warning.getString("HEADLINE")
                val item = TextRowBuilder(this)
                item.setText(headline, 24f, View.TEXT_ALIGNMENT_CENTER)
                item.setMarginTop(1f)
                item.setTextColor(Color.WHITE)
                item.setMargins(25f, 6f)
                dwdLayout.addView(item.build())
            }
            run {
                val description = warning.getString("DESCRIPTION")
                val item = TextRowBuilder(this)
                item.setText(description, 20f, View.TEXT_ALIGNMENT_CENTER)
                item.setTextColor(Color.WHITE)
                item.setMargins(4f, 0f)
                dwdLayout.addView(item.build())
            }
            run {
                val item = TextRowBuilder(this)
                item.setText(getString(R.string.begin) + ": "+ begin, 20f, View.TEXT_ALIGNMENT_CENTER)
                item.setTextColor(Color.WHITE)
                item.setMargins(12f, 0f)
                dwdLayout.addView(item.build())
            }
            run {
                val item = TextRowBuilder(this)
                item.setText(getString(R.string.end) + ": "+ end, 20f, View.TEXT_ALIGNMENT_CENTER)
                item.setTextColor(Color.WHITE)
                item.setMargins(4f, 8f)
                dwdLayout.addView(item.build())
            }
            // The instruction row is left out when the key is absent or holds JSON null, so the
            // end time is followed directly by the source.
            if (warning.has("INSTRUCTION") && !warning.isNull("INSTRUCTION")) {
                val instruction = warning.getString("INSTRUCTION")
                val item = TextRowBuilder(this)
                item.setText(instruction, 20f, View.TEXT_ALIGNMENT_CENTER)
                item.setMarginTop(1f)
                item.setTextColor(Color.WHITE)
                item.setMargins(0f, 0f)
                dwdLayout.addView(item.build())
            }
            run {
                // Contact and sender name go on two lines under one "Quelle:" label.
                val source = "Quelle: " + warning.getString("CONTACT") + "\n" +
                        warning.getString("SENDERNAME")
                val item = TextRowBuilder(this)
                item.setText(source, 20f, View.TEXT_ALIGNMENT_CENTER)
                item.setMarginTop(4f)
                item.setTextColor(Color.WHITE)
                item.setMargins(8f, 20f)
                dwdLayout.addView(item.build())
            }
        }
    }


    override fun onBackPressed() {
        // With nothing beneath this activity in its task, finishing alone would leave the task
        // empty, so MainActivity is started first.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityTracker.INSTANCE.track(this)
        setContentView(R.layout.activity_dwd_info)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The !! holds because setSupportActionBar has just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        toolbar.setNavigationOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        dwdLayout = findViewById(R.id.dwd_info_layout)
        // The extra must hold the text of a JSON array, and dwdLayout must be bound first because
        // displayWarnings writes into it.
        displayWarnings(JSONArray(intent.getStringExtra("DWD_DATA")))
    }

}
