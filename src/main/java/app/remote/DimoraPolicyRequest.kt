/*
 * Fetches the Dimora agreement policy as raw text. The constructor appends a fixed path to
 * app.serialId to form the URL, sets a timeout of 30000 and a text/html content type, and
 * parseResponse wraps the unparsed body in a DimoraPolicyResult.
 */
package app.remote

import android.content.Context
import app.epg.model.KeyValuePair
import com.zennolor.avc.diga.main.MOJApplication
import java.util.ArrayList

class DimoraPolicyRequest(
    context: Context,
    listener: ResponseListener?,
    tag: Any?
) : BaseApiRequest(context, listener, tag) {

    private val path = "dc/api/2024-01-22/dimoraagreementpolicy"
    private val requestUrl: String

    init {
        // The cast requires the supplied Context to be the MOJApplication instance; any other
        // Context throws ClassCastException here.
        val app = context as MOJApplication
        requestUrl = app.serialId + path
        setUrl(requestUrl)
        setTimeout(30000)
        addHeader("Content-type", "text/html")
    }

    override fun parseResponse(keys: ArrayList<KeyValuePair>, response: String?): ApiResult {
        val result = DimoraPolicyResult()
        // The body is stored as is, so a null response gives a null policy.
        result.policy = response
        return result
    }

    inner class DimoraPolicyResult : ApiResult() {
        var policy: String? = null
    }

    companion object {
        private val TAG: String = DimoraPolicyRequest::class.java.simpleName
    }
}
