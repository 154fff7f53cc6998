package ai.melsara.mirage

import ai.melsara.mirage.bot.BotRecords
import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.AssistantPrefs
import ai.melsara.mirage.core.CONFIGURABLE
import ai.melsara.mirage.core.MessageChecker
import ai.melsara.mirage.core.PhoneNumbers
import ai.melsara.mirage.core.Region
import ai.melsara.mirage.core.Risk
import ai.melsara.mirage.core.Settings
import ai.melsara.mirage.core.Signal

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.text.InputType
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import java.text.DateFormat
import java.util.Date

/** A left message's fields and their labels. */
private val MESSAGE_FIELDS = listOf("name" to R.string.msg_name, "company" to R.string.msg_company, "purpose" to R.string.msg_purpose, "callback" to R.string.msg_callback)

/** A bot call's capture state and its label. */
private val CAPTURE = mapOf("ok" to R.string.capture_ok, "low" to R.string.capture_low, "silent" to R.string.capture_silent, "unavailable" to R.string.capture_unavailable)

/** The main screen; every change is stored, then the screen is drawn again. */
class MainActivity : Screen() {
    val store: Store by lazy { Store(this) }

    /** The call log's grouping key: the number's E.164 form under [s], else the raw number. */
    fun key(number: String, s: Settings): String = PhoneNumbers.normalize(number, s.region, s.overseasCode)?.e164 ?: number

    override fun onResume() { super.onResume(); render() }
    override fun onActivityResult(request: Int, result: Int, data: Intent?) = render()
    override fun onRequestPermissionsResult(request: Int, perms: Array<out String>, results: IntArray) = render()

    fun render() {
        root.removeAllViews()
        val s = store.settings()
        statusSection()
        permissionSection()
        regionSection(s)
        rulesSection(s)
        listSection(R.string.section_allow, s.allowlist, store::addAllow, store::removeAllow)
        listSection(R.string.section_block, s.blocklist, store::addBlock, store::removeBlock)
        logSection(s)
        checkSection()
        cloudSection()
        botSection(s)
        errorSection()
    }

    private fun statusSection() {
        val roles = getSystemService(RoleManager::class.java)
        if (!roles.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) { section(R.string.status_unavailable); return }
        val on = roles.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        section(if (on) R.string.status_on else R.string.status_off, if (on) R.string.status_on_desc else R.string.status_off_desc)
        if (!on) button(R.string.btn_enable) { startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1) }
    }

    private fun permissionSection() {
        for ((perm, title, desc) in listOf(
            Triple(Manifest.permission.READ_CONTACTS, R.string.perm_contacts, R.string.perm_contacts_desc),
            Triple(Manifest.permission.POST_NOTIFICATIONS, R.string.perm_notify, R.string.perm_notify_desc),
            Triple(Manifest.permission.RECORD_AUDIO, R.string.perm_mic, R.string.perm_mic_desc),
        )) {
            text(getString(title), bold = true)
            text(getString(desc), color = R.color.muted)
            if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) text(getString(R.string.perm_granted), color = R.color.jade)
            else button(R.string.grant) { requestPermissions(arrayOf(perm), 2) }
        }
    }

    private fun regionSection(s: Settings) {
        section(R.string.section_region, R.string.region_desc)
        spinner(Region.values().map { getString(Labels.region(it)) }, s.region.ordinal) { store.setRegion(Region.values()[it]); render() }
        if (s.region != Region.OVERSEAS) return
        section(R.string.section_country)
        spinner(resources.getStringArray(R.array.overseas_countries).toList(), OVERSEAS_CODES.indexOf(s.overseasCode).coerceAtLeast(0)) {
            store.setOverseasCode(OVERSEAS_CODES[it]); render()
        }
    }

    private fun rulesSection(s: Settings) {
        section(R.string.section_rules, R.string.rules_desc)
        for (cat in CONFIGURABLE) {
            val group = vertical()
            text(getString(Labels.category(cat)), bold = true, parent = group)
            Labels.description(cat, s.region).takeIf { it != 0 }?.let { text(getString(it), color = R.color.muted, parent = group) }
            spinner(Action.values().map { getString(Labels.action(it)) }, s.actionFor(cat).ordinal, group) { store.setAction(cat, Action.values()[it]); render() }
        }
        toggle(R.string.stranger_switch, s.silenceStrangers) { store.setSilenceStrangers(it); render() }
        toggle(R.string.repeat_switch, s.allowRepeated) { store.setAllowRepeated(it); render() }
        text(getString(R.string.repeat_desc), color = R.color.muted)
    }

    private fun listSection(title: Int, numbers: Set<String>, add: (String) -> Unit, remove: (String) -> Unit) {
        section(title)
        val row = horizontal()
        val field = edit(R.string.list_hint, InputType.TYPE_CLASS_PHONE, row)
        button(R.string.add, row) { field.text.toString().takeIf { it.isNotBlank() }?.let { add(it); render() } }
        if (numbers.isEmpty()) text(getString(R.string.list_empty), color = R.color.muted)
        for (n in numbers.sorted()) {
            val line = horizontal()
            text(n, parent = line).layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            button(R.string.remove, line) { remove(n); render() }
        }
    }

    private fun logSection(s: Settings) {
        section(R.string.section_log)
        val grouping = LogEntryGrouping(store.entries(), this, s)
        val counts = grouping.eachCount()
        val last = grouping.reduce { _, _, e -> e }
        if (last.isEmpty()) { text(getString(R.string.log_empty), color = R.color.muted); return }
        for ((k, e) in last.entries.sortedByDescending { it.value.time }) {
            var line = getString(R.string.log_line, shownNumber(this, e.number, s), counts[k] ?: 0, getString(Labels.category(e.category)), getString(Labels.action(e.action)))
            if (e.toCloud) line += " " + getString(R.string.log_to_cloud)
            if (e.answerFailed) line += " " + getString(R.string.answer_not_active_short)
            text(line)
            if (e.number.isBlank()) continue
            val row = horizontal()
            button(R.string.log_add_allow, row) { store.addAllow(e.number); render() }
            button(R.string.log_add_block, row) { store.addBlock(e.number); render() }
        }
        button(R.string.log_clear) { store.clearLog(); render() }
    }

    /** The last text checked; it stays on screen when the screen is drawn again. */
    private var checked = ""

    private fun checkSection() {
        section(R.string.check_title, R.string.check_desc)
        val field = edit(R.string.check_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply { setText(checked) }
        button(R.string.check_btn) { checked = field.text.toString().trim(); render() }
        if (checked.isEmpty()) return
        val v = MessageChecker.check(checked)
        text(getString(riskLabel(v.risk)), bold = true, color = when (v.risk) { Risk.HIGH -> R.color.red; Risk.MEDIUM -> R.color.amber; Risk.LOW -> R.color.jade })
        when (v.risk) {
            Risk.HIGH -> text(getString(R.string.risk_high_advice))
            Risk.LOW -> text(getString(R.string.risk_low_advice))
            Risk.MEDIUM -> {}
        }
        for (sig in v.signals) text("• " + getString(signalLabel(sig)))
        val numbers = MessageChecker.numbers(v)
        if (numbers.isEmpty()) return
        text(getString(R.string.check_found, numbers.joinToString(", ")))
        button(R.string.check_block) { numbers.forEach(store::addBlock); render() }
    }

    private fun signalLabel(s: Signal) = when (s) {
        Signal.SCAM_STORY -> R.string.sig_scam_story
        Signal.LINK -> R.string.sig_link
        Signal.ODD_LINK -> R.string.sig_odd_link
        Signal.URGENT -> R.string.sig_urgent
        Signal.CODE_REQUEST -> R.string.sig_code
        Signal.MONEY -> R.string.sig_money
        Signal.IMPERSONATION -> R.string.sig_impersonation
        Signal.MOVE_CHAT -> R.string.sig_move_chat
    }

    private fun cloudSection() {
        section(R.string.section_cloud, R.string.cloud_desc)
        text(getString(R.string.cloud_number))
        val number = edit(R.string.cloud_number_hint, InputType.TYPE_CLASS_PHONE).apply { setText(Cloud.number(this@MainActivity)) }
        text(getString(R.string.cloud_key))
        val key = edit(R.string.cloud_key_hint).apply { setText(Cloud.key(this@MainActivity)) }
        button(R.string.save) {
            Cloud.save(this, number.text.toString(), key.text.toString())
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            render()
        }

        section(R.string.cloud_dialer_title, R.string.cloud_fwd_how)
        for ((label, code) in listOf(R.string.cloud_fwd_noanswer to CloudForwardNoAnswerFunction(Cloud), R.string.cloud_fwd_busy to CloudForwardBusyFunction(Cloud))) {
            button(label) {
                val n = Cloud.number(this)
                if (n.isBlank()) Toast.makeText(this, R.string.cloud_need_number, Toast.LENGTH_SHORT).show() else Cloud.dial(this, code(n))
            }
        }
        button(R.string.cloud_fwd_off) { Cloud.dial(this, Cloud.FORWARD_OFF) }
        button(R.string.cloud_fwd_status) { Cloud.dial(this, Cloud.FORWARD_STATUS) }
        text(getString(R.string.cloud_fwd_note), color = R.color.muted)
        toggle(R.string.device_bot_switch, Cloud.showDeviceBot(this)) { Cloud.setShowDeviceBot(this, it) }
        text(getString(R.string.device_bot_desc), color = R.color.muted)

        section(R.string.section_cloud_log)
        button(R.string.cloud_refresh) { Cloud.sync(this) { runOnUiThread { render() } } }
        if (Cloud.key(this).isBlank()) { text(getString(R.string.cloud_log_nokey), color = R.color.muted); return }
        val error = Cloud.lastError(this)
        when {
            error == "401" -> text(getString(R.string.cloud_bad_key), color = R.color.red)
            error != null -> text(getString(R.string.cloud_sync_failed, error), color = R.color.red)
            Cloud.lastSync(this) > 0 -> text(getString(R.string.cloud_synced, time(Cloud.lastSync(this))), color = R.color.muted)
        }
        val calls = Cloud.calls(this)
        if (calls.isEmpty()) text(getString(R.string.cloud_log_empty), color = R.color.muted)
        for (call in calls) cloudCall(call)
    }

    private fun cloudCall(call: CloudCall) {
        val group = vertical()
        fun line(s: String, color: Int = R.color.ink) = text(s, color = color, parent = group)
        text(getString(R.string.cloud_line, getString(Cloud.kindLabel(call.category)), call.from.ifBlank { getString(R.string.hidden_number) }, time(call.start)), bold = true, parent = group)
        if (call.end == null) line(getString(R.string.cloud_in_progress), R.color.amber)
        if (call.urgent) line(getString(R.string.cloud_urgent), R.color.red)
        if (call.summary.isNotBlank()) line(call.summary)
        message(call.message, group)
        if (call.identity.isNotBlank()) line(getString(R.string.cloud_identity, call.identity))
        Risk.values().firstOrNull { it.name == call.risk.uppercase() }?.let { line(getString(riskLabel(it)), if (it == Risk.LOW) R.color.jade else R.color.red) }
        call.isRobot?.let { line(getString(if (it) R.string.cloud_robot else R.string.cloud_human) + (if (it && call.robotReason.isNotBlank()) ": " + call.robotReason else "")) }
        if (call.speakerId.isNotBlank()) line(getString(R.string.cloud_speaker, call.speakerId))
        if (call.speakerMatches > 0) line(getString(R.string.cloud_speaker_match, call.speakerMatches))
        intel(call.intel, group)
        transcript(call.transcript, group)
    }

    private fun message(fields: Map<String, String>, parent: ViewGroup) {
        for ((field, label) in MESSAGE_FIELDS) fields[field]?.takeIf { it.isNotBlank() }?.let { text(getString(label, it), parent = parent) }
    }

    private fun intel(items: List<Pair<String, String>>, parent: ViewGroup) {
        if (items.isNotEmpty()) text(getString(R.string.intel_label, items.joinToString(", ") { "${it.first}: ${it.second}" }), parent = parent)
    }

    private fun transcript(lines: List<Pair<String, String>>, parent: ViewGroup) {
        for ((who, said) in lines) text(getString(if (who == "caller") R.string.who_caller else R.string.who_mirage) + ": " + said, color = R.color.muted, parent = parent)
    }

    private var player: MediaPlayer? = null
    private var playing: String? = null

    private fun botSection(s: Settings) {
        section(R.string.section_bot, R.string.bot_desc)
        val roles = getSystemService(RoleManager::class.java)
        text(getString(R.string.bot_dialer), bold = true)
        text(getString(R.string.bot_dialer_desc), color = R.color.muted)
        if (roles.isRoleHeld(RoleManager.ROLE_DIALER)) text(getString(R.string.perm_granted), color = R.color.jade)
        else {
            text(getString(R.string.bot_not_active), color = R.color.red)
            button(R.string.btn_set_dialer) { startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_DIALER), 1) }
        }
        val volume = text(getString(R.string.bot_volume, store.botVolume()))
        SeekBar(this).apply { max = 100; progress = store.botVolume(); setOnSeekBarChangeListener(BotVolumeListener(volume, this@MainActivity)); root.addView(this) }
        text(getString(R.string.bot_volume_desc), color = R.color.muted)
        val prefs = store.assistant()
        text(getString(R.string.assistant_owner))
        val owner = edit(R.string.assistant_owner_hint).apply { setText(prefs.owner) }
        text(getString(R.string.assistant_delivery))
        val note = edit(R.string.delivery_default).apply { setText(prefs.deliveryNote) }
        button(R.string.save) {
            val d = AssistantPrefs()
            store.setAssistant(store.assistant().copy(owner = owner.text.toString().trim().ifBlank { d.owner }, deliveryNote = note.text.toString().trim().ifBlank { d.deliveryNote }))
            render()
        }
        toggle(R.string.assistant_sales, prefs.wasteSales) { store.setAssistant(store.assistant().copy(wasteSales = it)) }
        text(getString(R.string.assistant_sales_desc), color = R.color.muted)

        section(R.string.section_bot_log)
        val calls = BotRecords.list(this)
        if (calls.isEmpty()) text(getString(R.string.bot_log_empty), color = R.color.muted)
        for (call in calls) {
            val group = vertical()
            text(getString(R.string.bot_log_line, time(call.start), shownNumber(this, call.number, s), getString(Cloud.kindLabel(call.kind)), call.durationMs / 1000), bold = true, parent = group)
            text(getString(CAPTURE[call.capture] ?: R.string.capture_unavailable) + " · " +
                if (call.voice.isBlank()) getString(R.string.bot_voice_none) else getString(R.string.bot_voice_used, call.voice), color = R.color.muted, parent = group)
            message(call.message, group)
            intel(call.intel, group)
            if (call.transcript.isNotEmpty()) text(getString(R.string.bot_transcript), bold = true, parent = group)
            transcript(call.transcript, group)
            val row = horizontal(group)
            button(if (playing == call.id) R.string.stop else R.string.play, row) { play(call.id) }
            button(R.string.delete, row) { BotRecords.delete(this, call.id); render() }
        }
    }

    /** Plays a bot call's recording, or stops it when it is the one playing. */
    private fun play(id: String) {
        player?.release()
        player = null
        playing = if (playing == id) null else runCatching {
            player = MediaPlayer().apply { setDataSource(BotRecords.wav(this@MainActivity, id).path); prepare(); setOnCompletionListener { playing = null; render() }; start() }
            id
        }.getOrNull()
        render()
    }

    override fun onDestroy() { player?.release(); super.onDestroy() }

    private fun riskLabel(r: Risk) = when (r) {
        Risk.HIGH -> R.string.risk_high
        Risk.MEDIUM -> R.string.risk_medium
        Risk.LOW -> R.string.risk_low
    }

    private fun time(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))

    private fun errorSection() {
        val error = Cloud.lastAppError(this) ?: return
        text(error, color = R.color.red)
        button(R.string.delete) { Cloud.clearAppError(this); render() }
    }
}
