/*
 * Groups JSON, email and byte helpers into nested singletons that share one Gson instance held by
 * the outer object. ModelConverter turns JSON text into hub, user and gadget models. Converter
 * turns org.json trees or JSON text into plain Kotlin maps, lists and values. ByteConverter
 * renders bytes as two-digit hex. Most parsers report failure by returning null or an empty map
 * instead of throwing, so callers must check results.
 */
package com.zenralor.microbot

import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Type

object Util {
    private val moduleName = Util::class.java.simpleName
    /**
     * Shared by ModelConverter and Converter, so all parsing goes through this single instance.
     */
    private var converter: Gson = Gson()

    init {
        Log.i(moduleName, "Initialized $moduleName module.")
    }

    object Validator {
        fun isEmail(emailAddress: String): Boolean {
            return !TextUtils.isEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
        }
    }

    object ModelConverter {
        private const val TAG = "Model converter"

        /**
         * Maps JSON field names onto MIBHub through Gson reflection and returns null instead of
         * rethrowing when the catch fires.
         */
        fun toHub(jsonString: String?): MIBHub? {
            return try {
                converter.fromJson(jsonString, MIBHub::class.java)
            } catch (e: Error) {
                Log.w(TAG, "Failed to string to hub model", e)

                null
            }
        }

        /**
         * Expects a top-level JSON array, and each element becomes one MIBHub in the same order.
         */
        fun toHubs(jsonString: String?): Array<MIBHub>? {
            return try {
                converter.fromJson(jsonString, Array<MIBHub>::class.java)
            } catch (e: Error) {
                Log.w(TAG, "Failed to string to hubs", e)

                null
            }
        }

        fun toUser(jsonString: String?): MIBUser? {
            return try {
                converter.fromJson(jsonString, MIBUser::class.java)

            } catch (e: Error) {
                Log.w(TAG, "Failed to string to user model", e)

                null
            }
        }

        fun toGadget(jsonString: String?): MIBGadget? {
            return try {
                converter.fromJson(jsonString, MIBGadget::class.java)

            } catch (e: Error) {
                Log.w(TAG, "Failed to string to gadgets", e)

                null
            }
        }

        fun toGadgets(jsonString: String?): Array<MIBGadget>? {
            return try {
                converter.fromJson(jsonString, Array<MIBGadget>::class.java)

            } catch (e: Error) {
                Log.w(TAG, "Failed to string to gadgets", e)

                null
            }
        }
    }

    object Converter {
        /**
         * Parses raw through its string form, so a null raw becomes the text "null". Gson reads
         * that as null, and the check below replaces it with an empty HashMap, so the result is
         * never null.
         */
        fun <K : Any> toMap(raw: JSONObject?): Map<String, K?> {
            var map: MutableMap<String, K?>? = null
            try {
                val t = toMapType<K>().type
                map = converter.fromJson<MutableMap<String, K?>>(raw.toString(), t)

                if (map == null) {
                    map = HashMap<String, K?>()
                }
            } catch (e: Exception) {
                Log.w(Util::class.java.simpleName, "Failed convert json to map")
                map = HashMap<String, K?>()
            }

            return map
        }


        /**
         * Walks every key and recurses into nested objects and arrays, so the result holds only
         * HashMaps, Lists and leaf values. For {"a":[1,{"b":2}]} it yields a -> [1, {b -> 2}].
         */
        fun toMapFromJSON(jsonObject: JSONObject): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            val keysItr = jsonObject.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                var value = jsonObject.get(key)!!

                if (value is JSONArray) {
                    value = toList(value)
                } else if (value is JSONObject) {
                    value = toMapFromJSON(value)
                }

                map.put(key, value)
            }
            return map
        }

        /**
         * Keeps element order by index and applies the same nested conversion as toMapFromJSON,
         * calling back into it for objects.
         */
        fun toList(array: JSONArray): List<Any> {
            val list = ArrayList<Any>()
            for (i in 0 until array.length()) {
                var value = array.get(i)!!
                if (value is JSONArray) {
                    value = toList(value)
                } else if (value is JSONObject) {
                    value = toMapFromJSON(value)
                }
                list.add(value)
            }
            return list
        }

        private fun toAnyType() = object : TypeToken<Any>() {}
        /**
         * Gson picks the shape from the text: objects become maps, arrays become lists and numbers
         * become Double. Any parse failure is swallowed and yields null.
         */
        fun toAny(jsonString: String?): Any? {
            var data: Any? = null

            try {
                val t: Type = toAnyType().type
                data = converter.fromJson<Any>(jsonString, t)

            } catch (e: Exception) {
            }


            return data
        }


        private fun <T> toType() = object : TypeToken<T>() {}
        /**
         * Has the same swallow-and-return-null contract as toAny, with the target type taken from
         * the TypeToken built for T.
         */
        fun <T> to(jsonString: String?): T? {
            var data: T? = null

            try {
                val t = toType<T?>().type
                data = converter.fromJson<T>(jsonString, t)

            } catch (e: Exception) {
            }


            return data
        }

        private fun toAnyMapType() = object : TypeToken<HashMap<String, Any>>() {}
        /**
         * Expects a JSON object at top level, and text that parses to another shape fails and
         * returns null.
         */
        fun toAnyMap(jsonString: String?): HashMap<String, Any>? {
            var data: HashMap<String, Any>? = null

            try {
                val t: Type = toAnyMapType().type
                data = converter.fromJson<HashMap<String, Any>>(jsonString, t)

            } catch (e: Exception) {
            }


            return data
        }

        /**
         * Built per call to capture the map's value type for toMap.
         */
        private fun <K : Any> toMapType() = object : TypeToken<MutableMap<String, K?>>() {}
    }

    object ByteConverter {
        /**
         * Goes through the hex text, so radix must accept hex digits. Byte 0x0a becomes "0a",
         * which reads as 10 with radix 16, but with radix 10 the parse fails and -1 is returned.
         */
        fun toLong(b: Byte, radix: Int = 16): Long {
            return try {
                java.lang.Long.parseLong(toHexString(b)!!, radix)
            } catch (e: Exception) {
                Log.v("UTIL", "Failed to convert raw data to readable.", e)

                -1
            }
        }

        fun toHexString(b: Byte): String? {
            return try {
                // Always gives two lowercase digits, and a negative byte such as -1 prints as "ff"
                // because %x treats a Byte argument as unsigned.
                String.format("%02x", b)
            } catch (e: Exception) {
                Log.v("UTIL", "Failed to convert raw data to readable.", e)

                null
            }
        }

        /**
         * Joins each byte's two digits in order, so {1, -1} gives "01ff" and an empty array gives
         * an empty string.
         */
        fun toHexString(bytes: ByteArray): String? {
            var s = ""

            for (b in bytes) {
                s += toHexString(b)
            }

            return s
        }
    }
}
