package de.dlr.java.blub.client.model.exceptions;

import java.io.IOException;

/**
 * Thrown when a resource is neither a URL, a file path nor a host:port combination.
 */
public class InvalidResourceException extends IOException {
  private static final long serialVersionUID = 1L;

  /**
   * Extending IOException lets it pass through methods that already declare I/O failures.
   */
  public InvalidResourceException(String message) {
    super(message);
  }
}
