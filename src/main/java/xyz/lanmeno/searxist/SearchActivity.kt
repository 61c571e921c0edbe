/*
 * Takes text handed over by other apps, either selected text through the process-text action or
 * the "q" parameter of a viewed URI, URL-encodes it and passes it to MainActivity in the
 * "searchQuery" extra. The activity then closes itself. onCreate and onNewIntent both go through
 * handleIntent, so a new intent reaching a running instance is treated like a first launch.
 */
package xyz.lanmeno.searxist

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity

class SearchActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent?.action == Intent.ACTION_PROCESS_TEXT) {
            val query = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            if (!query.isNullOrBlank()) {
                // MainActivity receives percent-encoded text, so a selection of "a b" arrives as
                // "a%20b".
                val encodedQuery = Uri.encode(query)
                val mainIntent = Intent(this, MainActivity::class.java).apply {
                    putExtra("searchQuery", encodedQuery)
                }
                startActivity(mainIntent)
                finish()
            } else {
                finish()
            }
        }

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * A non-blank "q" is forwarded only for ACTION_VIEW; any other action finishes the activity
     * without starting MainActivity.
     */
    private fun handleIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW) {
            val data: Uri? = intent.data
            if (data != null) {
                // getQueryParameter returns the decoded value, which is encoded again below so
                // both entry paths pass the same form.
                val query = data.getQueryParameter("q")
                if (!query.isNullOrBlank()) {
                    val encodedQuery = Uri.encode(query)

                    val mainIntent = Intent(this, MainActivity::class.java).apply {
                        putExtra("searchQuery", encodedQuery)
                    }
                    startActivity(mainIntent)
                    finish()
                } else {
                    finish()
                }
            }
        } else {
            finish()
        }
    }
}
