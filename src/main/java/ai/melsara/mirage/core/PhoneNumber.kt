package ai.melsara.mirage.core

/**
 * A normalized phone number.
 *
 * @property e164 The number in E.164 form, e.g. "+8613812345678".
 * @property countryCode The country calling code without "+", e.g. "86"; null if undeterminable.
 * @property national The national significant number (cc + national is dialable in its country).
 * @property hadPlus True if the original string carried an explicit "+".
 */
data class PhoneNumber(
    val e164: String,
    val countryCode: String?,
    val national: String,
    val hadPlus: Boolean,
)
