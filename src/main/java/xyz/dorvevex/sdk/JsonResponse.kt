/*
 * Response wrapper built from an already parsed kotlinx JsonObject.
 */
package xyz.dorvevex.sdk

import kotlinx.serialization.json.JsonObject

class JsonResponse(jsonObject: JsonObject) : DorveVexJsonObject(jsonObject)
