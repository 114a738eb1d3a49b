package com.torvovik.totk;

import java.nio.charset.StandardCharsets;

/** The game's limits for a text entry, in UTF-8 bytes, as the game receives the text. */
final class TextRules {
  final int maximumBytes, starter, minimumBytes;
  final boolean originalLocation;

  TextRules(int maximumBytes, int starter, boolean originalLocation, int minimumBytes) {
    this.maximumBytes = maximumBytes;
    this.starter = starter;
    this.originalLocation = originalLocation;
    this.minimumBytes = minimumBytes;
  }

  static int bytes(CharSequence text) {
    return text.toString().getBytes(StandardCharsets.UTF_8).length;
  }

  boolean accepts(CharSequence text) {
    var bytes = bytes(text);
    return bytes >= minimumBytes && bytes <= maximumBytes;
  }
}
