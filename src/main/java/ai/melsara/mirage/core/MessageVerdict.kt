/*
 * Bundles the risk, kept scenario, fired signals and extracted intel.
 */
package ai.melsara.mirage.core

data class MessageVerdict(val risk: Risk, val scenario: Scenario, val signals: Set<Signal>, val intel: List<Intel>)
