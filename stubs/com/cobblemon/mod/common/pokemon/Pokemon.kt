// Stand-in for Cobblemon's Pokemon and Species: species, aspects and HP.
package com.cobblemon.mod.common.pokemon

class Species(val resourceIdentifier: String)

class Pokemon(var species: Species, var aspects: Set<String>, val maxHealth: Int, var currentHealth: Int)
