/*
 * Adapts a Volley request so that Gson turns the response body into an instance of the given
 * class, which is then passed to a listener. Volley calls parseNetworkResponse off the main thread
 * and then calls deliverResponse with the result. Any exception during parsing becomes a
 * ParseError and goes to the error listener instead.
 */
package com.symeNix.sunny.shoolini.Singelton

import android.util.Log

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException

class GsonRequest<T>(method: Int, url: String, private val tClass: Class<T>, private val params:MutableMap<String,String>? , private val headers:MutableMap<String,String>?,
                         private val listener: Response.Listener<T>, errorListener: Response.ErrorListener):Request<T>(method,url,errorListener)
    {

        private var mGson: Gson = Gson()


        /**
         * Shorthand for a request with no custom params or headers.
         */
        constructor(method: Int, url: String, tClass: Class<T>, listener: Response.Listener<T>, errorListener: Response.ErrorListener): this(method, url, tClass, null, null, listener, errorListener)

        @Throws(AuthFailureError::class)
        override fun getHeaders(): MutableMap<String, String> {

            // A null map means Volley's own default headers are used.
            return headers?: super.getHeaders()
        }

        @Throws(AuthFailureError::class)
        override fun getParams(): MutableMap<String, String>? {
           return params?: super.getParams()
        }

        override fun deliverResponse(response: T) {
            listener.onResponse(response)
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
            return try {
                // Kotlin decodes the bytes as UTF-8 whatever charset the response declares.
                val json = String(response.data)
                // Cache headers from the response decide how Volley may cache the parsed result.
                Response.success(mGson.fromJson(json, tClass), HttpHeaderParser.parseCacheHeaders(response))!!
            } catch (e: VolleyError) {
                Log.e("The response","return 1")
                Response.error(ParseError(e))
            } catch (e: UnsupportedEncodingException) {
                Log.e("The response","return 2")
                Response.error(ParseError(e))
            } catch (e: JsonSyntaxException) {
                Response.error(ParseError(e))
            }
            catch (e:Exception)
            {
                Log.e("The response","return 4")
                Response.error(ParseError(e))
            }
        }

        /**
         * Only logs the HTTP status, which prints null when there is no response, and passes the
         * error on unchanged.
         */
        override fun parseNetworkError(volleyError: VolleyError?): VolleyError {

            val networkResponse = volleyError?.networkResponse
            Log.e("The response eroor",networkResponse?.statusCode.toString())

            return volleyError!!
        }
    }
