// Stand-in for Cobblemon's PokemonEntity: an entity that carries its Pokemon.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity

class PokemonEntity(val pokemon: Pokemon, position: BlockPos) : Entity(position)
