package ai.melsara.mirage.core

/** One structured signal found in a call. */
enum class Signal {
    /**
     * Entries are referred to by name, so renaming one changes its name() string.
     */
    SCAM_STORY,       // the caller tells a story that matches a known scam
    LINK,             // contains a link
    ODD_LINK,         // contains a suspicious link
    URGENT,           // urgency pressure
    CODE_REQUEST,     // asks for a code or password
    MONEY,            // asks for money
    IMPERSONATION,    // claims to be some official party
    MOVE_CHAT         // pushes the conversation elsewhere
}
