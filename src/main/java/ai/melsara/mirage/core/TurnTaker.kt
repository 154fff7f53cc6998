package ai.melsara.mirage.core

/**
 * Live conversation turn-taking. Decides when the caller has stopped talking so the bot can reply.
 *
 * Replies about [silenceAfterSpeechMs] (1.2s by default) after the caller goes quiet.
 *
 *  - While idle we never reply. After [idlePromptMs] of total silence we ask for a probe.
 *  - Once the caller speaks long enough we answer the turn.
 */
class TurnTaker(
    private val silenceAfterSpeechMs: Long = 1200,
    private val minSpeechMs: Long = 300,
    private val idlePromptMs: Long = 7_000,
    private val speechFactor: Double = 3.0,
    private val minSpeechRms: Double = 300.0
) {
    enum class Event { NONE, REPLY, PROMPT }

    private var heardSpeech = false          // caller has spoken since the bot last finished
    var callerSpeechMs = 0L                  // total ms where voice energy crossed the threshold
        private set
    private var noiseFloor = 200.0
    private var shortAvg = 0.0
    private var steadyMs = 0L
    private var speechStart = -1L
    private var lastSpeech = -1L
    private var lastTurnEnd = 0L             // when the bot last finished speaking (used for idle prompt)

    /** The bot just finished speaking, so the next silence is the caller's turn to speak. */
    fun botFinished(now: Long) { lastTurnEnd = now; speechStart = -1; lastSpeech = -1; heardSpeech = false }

    /** One audio frame's RMS. While the bot talks we ignore the mic (echo guard). */
    fun feed(rms: Double, frameMs: Long, now: Long, botSpeaking: Boolean): Event {
        // Returning early also freezes the noise floor, so the bot's own echo never raises it.
        if (botSpeaking) return Event.NONE
        // With the starting floor of 200, the threshold is max(300, 600) = 600.
        val threshold = maxOf(minSpeechRms, noiseFloor * speechFactor)
        // Track how steady the signal is. A steady level for a long time is line hiss, not a person
        // talking; a voice rises and falls, so its RMS swings much more.
        steadyMs = if (shortAvg > 0 && kotlin.math.abs(rms - shortAvg) < shortAvg * 0.25) steadyMs + frameMs else 0L
        shortAvg = shortAvg * 0.8 + rms * 0.2
        if (rms >= threshold) {
            // Each loud frame moves the floor by at most 2000 × 0.0005 = 1 unit.
            noiseFloor += minOf(rms - noiseFloor, 2000.0) * 0.0005    // a slow, capped drift on loud frames
            // Lifting the floor to half the level raises the threshold above this sound.
            if (steadyMs >= 2500) noiseFloor = maxOf(noiseFloor, rms * 0.5)  // loud and steady for long: background, not speech
            if (speechStart < 0) speechStart = now
            lastSpeech = now
            if (now - speechStart >= minSpeechMs) heardSpeech = true
            callerSpeechMs += frameMs
        } else {
            val keep: Double
            val a: Double
            // Quiet frames pull the floor down quickly, at 10% per frame. Frames between the floor
            // and the threshold raise it only slowly.
            if (rms < noiseFloor) {
                keep = 0.9
                a = 0.1
            } else {
                keep = 0.995
                a = 0.005
            }
            noiseFloor = noiseFloor * keep + rms * a
            if (speechStart >= 0 && now - lastSpeech > silenceAfterSpeechMs) {   // turn ends: they stopped talking
                // Clearing speechStart ensures one stretch of speech yields at most one REPLY.
                // Speech shorter than minSpeechMs ends without a reply.
                speechStart = -1
                if (heardSpeech) return Event.REPLY
            }
        }
        // After this much total silence with no speech, ask for a probe.
        // lastTurnEnd only advances in botFinished.
        if (!heardSpeech && speechStart < 0 && now - lastTurnEnd >= idlePromptMs) {
            // This fires on every quiet frame until botFinished resets lastTurnEnd.
            return Event.PROMPT
        }
        return Event.NONE
    }
}
