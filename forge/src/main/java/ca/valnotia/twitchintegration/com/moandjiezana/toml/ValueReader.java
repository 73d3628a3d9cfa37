/*
 * Contract for TOML value parsers: canRead selects a parser, and read advances a shared index.
 */
package ca.valnotia.twitchintegration.com.moandjiezana.toml;

import java.util.concurrent.atomic.AtomicInteger;

interface ValueReader {

  boolean canRead(String input);

  Object read(String input, AtomicInteger index, Context context);

}
