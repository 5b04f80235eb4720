package ch.garlevan.tpf.gwt.shared.containers;

/**
 * A Data transfer object which can be validated
 *
 */
public interface DTO {
}
