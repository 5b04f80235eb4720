package it.garlevan.tpf.presentation.html.st;

/** To render this dataset as a string */
public enum RenderAsString {
	HTML, 	// Table
	CSV, 	// CSV-like comma delimited
	XML,	// XML
	/**
	 * Variants of string output for the same table.
	 */
	OFFICE_XML,	// OFFICE XML
}
