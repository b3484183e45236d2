package com.mivorio.dev349673.app607991;

/**
 * How the screens play their tracks; sent as its ordinal in PLAYER_TYPE extras.
 */
public enum PlayerType {
	STREAM
}
