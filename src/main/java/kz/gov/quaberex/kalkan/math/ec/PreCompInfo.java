package kz.gov.quaberex.kalkan.math.ec;

// Marker interface for precomputed-data objects.
interface PreCompInfo {
}
