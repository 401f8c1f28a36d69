package com.jalrino.RunnerSD;

/**
 * A track point: the time of the fix and its position, held in plain package fields.
 */
public class RangeSample {
    long timestamp;
    double latitude;
    double longitude;
}
