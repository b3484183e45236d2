package com.mivorio.dev349673.app607991;

/**
 * Receives the SHOUTcast status of a live stream from StreamMetadataTask, on the main thread.
 */
public interface StreamMetadataListener {

	/** info is null when the stream's status page could not be read. */
	void onResult(ShoutcastInfo info);
}
