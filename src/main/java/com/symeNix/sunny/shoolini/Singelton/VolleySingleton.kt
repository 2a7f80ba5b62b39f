/*
 * Keeps one process-wide Volley request queue and image loader, created by getInstance on its
 * first call and reused after that. The context from that first call is the one kept, and contexts
 * from later callers are ignored.
 */
package com.symeNix.sunny.shoolini.Singelton

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley

class VolleySingleton(context: Context){

    companion object
    {
        private var mInstance: VolleySingleton? = null
        private  lateinit var context: Context
        @Synchronized
        fun getInstance(context: Context): VolleySingleton {
            if (mInstance == null) {
                mInstance = VolleySingleton(context)
            }
            return mInstance!!
        }
    }
    private var mRequestQueue: RequestQueue? = null
    private val mImageLoader: ImageLoader

    /**
     * The context must be stored before the requestQueue getter runs, because that getter builds
     * the queue from it.
     */
    init {
        Companion.context = context
        mRequestQueue= requestQueue
        mImageLoader = ImageLoader(mRequestQueue,
            object : ImageLoader.ImageCache {
                // LruCache counts entries here, not bytes, so it keeps at most 20 bitmaps and
                // evicts the least recently used one beyond that.
                private val cache =
                    LruCache<String, Bitmap>(20)
                // a cache miss returns null so the image gets loaded
                override fun getBitmap(url: String): Bitmap? {
                    return cache[url]
                }

                override fun putBitmap(url: String, bitmap: Bitmap) {
                    cache.put(url, bitmap)
                }
            })
    }

    val requestQueue: RequestQueue
        get() {
            if (mRequestQueue == null) {
                // The queue is built from the application context, not from the context passed in.
                mRequestQueue = Volley.newRequestQueue(context.applicationContext)
            }
            return mRequestQueue!!
        }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }

    val imageLoader: ImageLoader
        get() = mImageLoader

}
