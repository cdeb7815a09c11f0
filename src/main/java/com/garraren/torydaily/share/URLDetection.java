package com.garraren.torydaily.share;

import com.twitter.Extractor;

/**
 * Finds the URLs in a tweet, with their start and end indices, the way Twitter finds them
 * (twitter-text's Extractor: extractURLsWithIndices, and URLDetection.Entity's getStart/getEnd).
 */
public class URLDetection extends Extractor {
}
