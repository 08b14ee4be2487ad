// Stand-in for Firebase Performance's metric messages, only cast to
package com.google.firebase.perf.v1

class ApplicationProcessState
class GaugeMetric
class NetworkRequestMetric
class TraceMetric
