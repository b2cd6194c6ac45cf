package com.lordetro.bluetooth

import org.json.JSONException
import org.json.JSONObject

/**
 * A GATT characteristic; instanceId tells apart characteristics that share a UUID.
 */
data class BleCharacteristic(val uuid: String, val instanceId: Int?) {

    fun toJson(): String {
        val json = JSONObject().put("uuid", uuid)
        // instanceId is left out when null, and fromJson reads its absence back as null.
        if (instanceId != null) json.put("instanceId", instanceId)
        return json.toString()
    }

    companion object {
        /**
         * Takes the JSON of toJson or a bare characteristic UUID.
         */
        fun fromJson(json: String): BleCharacteristic {
            return try {
                val obj = JSONObject(json)
                BleCharacteristic(obj.getString("uuid"), if (obj.has("instanceId")) obj.getInt("instanceId") else null)
            } catch (e: JSONException) {
                // Input that fails to parse, or has no "uuid" key, is taken whole as the UUID with
                // no instanceId.
                BleCharacteristic(json, null)
            }
        }
    }
}
