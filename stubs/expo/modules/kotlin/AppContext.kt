// Stand-in for the Expo runtime: what it hands a module of the app it runs in.
package expo.modules.kotlin

import android.content.Context

/** The app's Android context, null when there is none. */
class AppContext(val context: Context?)
