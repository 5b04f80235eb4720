/*
 * Common checked base type for these exceptions; it adds no members.
 */
package it.garlevan.tpf.common.exceptions;

public class TpfException extends Exception {
}
