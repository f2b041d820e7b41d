package com.tencent.tcic;

/**
 * The host's view that holds native video.
 */
public interface ITCICVideoContainerInterface {
}
