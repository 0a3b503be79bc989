/*
 * Immutable title, content and sender bundle, created through a Lombok builder.
 */
package kr.or.valvivel.watc.model;

import lombok.Builder;
import lombok.Getter;

@Builder
public class MessagePackage {
  @Getter private final String title;
  @Getter private final String content;
  private final String sender;

}
