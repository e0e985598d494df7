package com.valvarex.auth;

import org.bukkit.generator.ChunkGenerator;

/**
 * Overrides no generate or shouldGenerate method, so nothing is generated and the login world
 * stays empty air.
 */
public class VoidChunkGenerator extends ChunkGenerator {
}
