// Stand-in for the maker's logging facade (outside code), over android.util.Log.
package com.facebook.debug.log

import android.util.Log

object BLog {
  fun d(tag: String, msg: String) { Log.d(tag, msg) }

  fun w(tag: String, msg: String) { Log.w(tag, msg) }

  fun e(tag: String, msg: String) { Log.e(tag, msg) }

  fun e(tag: String, msg: String, tr: Throwable) { Log.e(tag, msg, tr) }
}
