// Stand-in for NeoForge 21.1's ModContainer: the loader's handle on a mod, handed to its constructor.
package net.neoforged.fml;

public class ModContainer {
}
