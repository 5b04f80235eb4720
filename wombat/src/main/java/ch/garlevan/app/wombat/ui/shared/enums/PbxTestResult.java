package ch.garlevan.app.wombat.ui.shared.enums;

/**
 * What is the final result of the pbx test?
 */
public enum PbxTestResult {
	//Connection ok, and could find all the objects on Asterisk that we expect
	// because tey were stored into the DB. including at least one channel
	OK,
	//Connection failed, was unable to retrieve active channels or something else that is NOT expected
	ERR,
	
}
