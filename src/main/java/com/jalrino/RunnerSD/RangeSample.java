package com.jalrino.RunnerSD;

/**
 * A value range at one timestamp, held in plain package fields.
 */
public class RangeSample {
    long timestamp;
    double low;
    double high;
}
