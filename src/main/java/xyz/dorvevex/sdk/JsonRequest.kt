/*
 * Request body built by handing a raw JSON string to DorveVexJsonObject.
 */
package xyz.dorvevex.sdk

class JsonRequest(jsonString: String) : DorveVexJsonObject(jsonString)
