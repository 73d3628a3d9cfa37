/*
 * Contract for TOML value serializers: canWrite selects one, and write emits into the context.
 */
package ca.valnotia.twitchintegration.com.moandjiezana.toml;

interface ValueWriter {
  boolean canWrite(Object from);
  void write(Object from, WriterContext context);
  boolean isPrimitiveType();
}
