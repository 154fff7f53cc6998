/*
 * Exposes Cloud's no-answer forwarding as a plain String-to-String function value, delegating
 * directly.
 */
package ai.melsara.mirage

/** Function reference to [Cloud.forwardNoAnswer]. */
class CloudForwardNoAnswerFunction(private val cloud: Cloud) : (String) -> String {
    override fun invoke(number: String) = cloud.forwardNoAnswer(number)
}
