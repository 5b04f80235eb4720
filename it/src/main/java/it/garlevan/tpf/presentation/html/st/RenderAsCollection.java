package it.garlevan.tpf.presentation.html.st;

/** To render this dataset as a collection */
public enum RenderAsCollection {
	/**
	 * The first inner array carries the header, then one array per row.
	 */
	ARRAY_OF_ARRAYS, // i.e. Json Arrays: [ ["table header"],["1st row", ... ], ["2nd row" ...], ...]
	JSON_OBJECTS	// i.e. array of objects with key-value pairs
}
