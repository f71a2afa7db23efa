/*
 * Exposes the BelnoVexManager SDK to Dart through one MethodChannel named belnovex_plugin. Either
 * registerWith or onAttachedToEngine sets channel and context, and the activity callbacks keep
 * activity current for the one call that needs it. onMethodCall matches call.method against a
 * fixed chain of names and unpacks the arguments. It then hands the Result to an SDK listener,
 * which later replies with a JSON string or a Flutter error. In-app campaign events travel the
 * other way, from SDK callbacks through channel.invokeMethod back to Dart.
 */
package com.belnovex.belnovex_plugin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.annotation.NonNull
import com.belnovex.android.BelnoVexManager
import com.belnovex.android.NetworkUtility.ObjectListener
import com.belnovex.android.interfaces.OnCampaignClickListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import org.json.JSONObject
import java.util.HashMap

/**
 * Bridges the "belnovex_plugin" method channel to BelnoVexManager. Most calls answer
 * asynchronously from an ObjectListener callback, so each branch returns right after starting the
 * request rather than falling through to notImplemented.
 */
class BelnovexPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
  companion object {
    /**
     * Registration entry for the Registrar-based embedding. It builds its own instance and fills
     * here the fields that onAttachedToEngine and onAttachedToActivity fill on the newer path.
     * activity is assigned only when the registrar has one, so without it a later showInAppPush
     * call reads an uninitialized lateinit.
     */
    @JvmStatic
    fun registerWith(@NonNull registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "belnovex_plugin")
      val plugin = BelnovexPlugin()
      plugin.channel = channel
      plugin.context = registrar.context()
      registrar.activity()?.let { plugin.activity = it }
      channel.setMethodCallHandler(plugin)
    }
  }

  /**
   * Shared by the incoming handler and the outgoing showInAppPush events, so it has to be assigned
   * before any call arrives; both registration paths do that first.
   */
  private lateinit var channel : MethodChannel
  /**
   * The application context on the newer path and registrar.context() on the older one. Every SDK
   * call uses it except showInAppPush.
   */
  private lateinit var context : Context
  /**
   * Set in onAttachedToActivity and again when the activity is recreated after a config change.
   * Reading it before any attach throws UninitializedPropertyAccessException.
   */
  private lateinit var activity : Activity

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activity = binding.activity
  }

  /**
   * Leaves activity as is, so until onReattachedToActivityForConfigChanges runs it still refers to
   * the previous activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    this.activity = binding.activity
  }

  /**
   * Nothing is cleared here, so activity keeps the last bound activity after detach.
   */
  override fun onDetachedFromActivity() {
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "belnovex_plugin")
    channel.setMethodCallHandler(this)
    this.context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is removed, which stops further incoming calls; the channel field itself
    // stays assigned.
    channel.setMethodCallHandler(null);
  }

  /**
   * Names are compared in order, and every matching branch returns, so notImplemented is reached
   * only for an unknown name. Flutter accepts one reply per Result, so each listener below must
   * see exactly one call, to either onComplete or onError.
   */
  override fun onMethodCall(call: MethodCall, @NonNull result: Result) {
    if (call.method.equals("setAppKey")) {
      // Static setter with no context. It replies at once with null, and a missing appKey is
      // passed on as null.
      BelnoVexManager.setAppKey(call.argument<String>("appKey"))
      result.success(null)
      return
    } else if (call.method.equals("setAppSecret")) {
      // Same pattern as setAppKey: a synchronous reply, with a missing appSecret passed on as
      // null.
      BelnoVexManager.setAppSecret(call.argument<String>("appSecret"))
      result.success(null)
      return
    } else if (call.method.equals("setDevice")) {
      // The reply is a JSON object string. A null code or message is embedded as the text
      // null, e.g. {"code":"null","message":"null"}.
      BelnoVexManager.getInstance(context).setDevice(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          // errorCode has to be non-null here. A null code throws at the !! inside the callback,
          // and the Result then gets no reply from this branch.
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("checkPush")) {
      // The arguments must arrive as a map; any other shape, such as a list or a null, fails this
      // cast before the SDK is called.
      val data = call.arguments as HashMap<String, Any?>
      val params = Bundle()
      for (key in data.keys) {
        // Every value is flattened to a string. For example, {"id": 5, "on": true, "x": null}
        // becomes the Bundle entries id="5", on="true" and x=null.
        params.putString(key, data[key]?.toString())
      }
      BelnoVexManager.getInstance(context).checkPush(params, object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("getAllTag")) {
      // getAllTag through getPushListPage reply with the SDK's own data object, adding code and
      // message to it. Same-named keys already in data are overwritten.
      BelnoVexManager.getInstance(context).getAllTag(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          // On Android, JSONObject.put with a null value removes the key. So a null code leaves no
          // code entry at all, unlike the "null" text the string-template branches produce.
          data?.put("code", code);
          data?.put("message", message);

          // When data is null, data.toString() yields the text null, and that four-letter string
          // is what Dart receives as the success value.
          result.success(data.toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("getAppReport")) {
      BelnoVexManager.getInstance(context).getAppReport(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          data?.put("code", code);
          data?.put("message", message);

          result.success(data.toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("getDeviceInfo")) {
      BelnoVexManager.getInstance(context).getDeviceInfo(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          data?.put("code", code);
          data?.put("message", message);

          result.success(data.toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("getDeviceTag")) {
      BelnoVexManager.getInstance(context).getDeviceTag(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          data?.put("code", code);
          data?.put("message", message);

          result.success(data.toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("getPushContent")) {
      // tag and mode are both optional here; absent arguments are handed to the SDK as null.
      BelnoVexManager.getInstance(context).getPushContent(call.argument<String>("tag"), call.argument<String>("mode"), object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          data?.put("code", code);
          data?.put("message", message);

          result.success(data.toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("getPushList")) {
      BelnoVexManager.getInstance(context).getPushList(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          data?.put("code", code);
          data?.put("message", message);

          result.success(data.toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("getPushListPage")) {
      // Reading as Number accepts a Dart int that arrives boxed as either Integer or Long. toInt
      // keeps the low 32 bits, so 5L becomes 5, while 4294967297L becomes 1. Both page and listcnt
      // are required, and a missing one throws at the !!.
      val page = call.argument<Number>("page")!!.toInt();
      val listCnt = call.argument<Number>("listcnt")!!.toInt();
      BelnoVexManager.getInstance(context).getPushListPage(page, listCnt, object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          data?.put("code", code);
          data?.put("message", message);

          result.success(data.toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("removeIdentity")) {
      BelnoVexManager.getInstance(context).removeIdentity(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          // removeIdentity through setTag reply the way setDevice does and ignore the SDK's data
          // object.
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("removeTag")) {
      // The tag is required, and the !! throws before the SDK is reached when it is absent.
      BelnoVexManager.getInstance(context).removeTag(call.argument<String>("tag")!!, object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("removeAllTag")) {
      BelnoVexManager.getInstance(context).removeAllTag(object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("setIdentity")) {
      // identity is optional and is passed through as null when absent.
      BelnoVexManager.getInstance(context).setIdentity(call.argument<String>("identity"), object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("setUniqueIdentity")) {
      val identity = call.argument<String>("identity")
      // Only isReceiveMessage is required; identity and message may be null.
      val isReceiveMessage = call.argument<Boolean>("isReceiveMessage")!!
      BelnoVexManager.getInstance(context).setUniqueIdentity(identity, isReceiveMessage, call.argument<String>("message"), object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("setPushAlive")) {
      // Required flag; a missing isAlive throws at the !!.
      val isAlive = call.argument<Boolean>("isAlive")!!
      BelnoVexManager.getInstance(context).setPushAlive(isAlive, object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("setPushEnable")) {
      // This branch also reads the key isAlive, so the Dart side must send its flag under that
      // name.
      val isAlive = call.argument<Boolean>("isAlive")!!
      BelnoVexManager.getInstance(context).setPushEnable(isAlive, object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("setAdvertisePushEnable")) {
      // Like setPushEnable, the flag comes from the isAlive key and is required.
      val isAlive = call.argument<Boolean>("isAlive")!!
      BelnoVexManager.getInstance(context).setAdvertisePushEnable(isAlive, object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("setTag")) {
      // The tag is required, as in removeTag.
      BelnoVexManager.getInstance(context).setTag(call.argument<String>("tag")!!, object : ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(JSONObject().put("code", "$code").put("message", "$message").toString())
        }
        override fun onError(errorCode: String?, errorMessage: String?) {
          result.error(errorCode!!, errorMessage, null)
        }
      })
      return
    } else if (call.method.equals("showInAppPush")) {
      // Uses the activity rather than the application context, so this call depends on an attached
      // activity. The result only answers that the campaign was asked for; events are pushed back
      // through channel.invokeMethod, each on the method name "showInAppPush".
      BelnoVexManager.getInstance(activity).showInAppPush(object : OnCampaignClickListener {
        override fun onClose(data: JSONObject?) {
          val json = JSONObject();
          json.put("event", "Close");
          // A null data removes the key, so such an event arrives as {"event":"Close"} alone. The
          // same holds for Click and NotToday.
          json.put("data", data);
          channel.invokeMethod("showInAppPush", json.toString())
        }
        override fun onClick(data: JSONObject?) {
          val json = JSONObject();
          json.put("event", "Click");
          json.put("data", data);
          channel.invokeMethod("showInAppPush", json.toString())
        }
        override fun onNotToday(data: JSONObject?) {
          val json = JSONObject();
          json.put("event", "NotToday");
          json.put("data", data);
          channel.invokeMethod("showInAppPush", json.toString())
        }
        override fun onFailed(errorCode: String?, errorMessage: String?) {
          val error = JSONObject();
          // Failures reuse the event shape, with code and message nested under data. For example,
          // a failure might arrive as {"event":"Failed","data":{"code":"E1","message":"m"}}, and a
          // null code or message drops that key.
          error.put("code", errorCode);
          error.put("message", errorMessage);
          val json = JSONObject();
          json.put("event", "Failed");
          json.put("data", error);
          channel.invokeMethod("showInAppPush", json.toString())
        }
      })
      // Sent right after the request is handed over, so Dart gets this reply before any campaign
      // event can reach it.
      result.success(null)
      return
    } else if (call.method.equals("getToken")) {
      // The one lookup answered synchronously, with no listener involved. The token value is
      // returned as the SDK gives it, including null.
      result.success(BelnoVexManager.getToken(context));
      return
    }
    // Reached only when no name above matched, so Dart receives a MissingPluginException.
    result.notImplemented()
  }
}
