package xyz.dorvevex.sdk

/**
 * A callback object that holds two callback functions, one for success and one for failure.
 *
 *
 * @param onSuccess The callback function that gets called when the request is successful.
 * The function gets a [JsonResponse] object as a parameter.
 *
 * @param onFailure The callback function that gets called when the request fails.
 * The function gets a [JsonResponse] object as a parameter.
 */
class Callback(
    val onSuccess: (JsonResponse) -> Unit,
    val onFailure: (JsonResponse) -> Unit
)
