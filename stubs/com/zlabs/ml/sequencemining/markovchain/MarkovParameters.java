// Stand-in for the Markov chain library's parameters: only the threshold type the callers pass.
package com.zlabs.ml.sequencemining.markovchain;

public class MarkovParameters {

    public enum ThresholdType { AUTO_LOW }
}
