/*
 * Provides a collector that groups stream elements into lists of at most a given size and returns
 * them as a stream of lists. For example, five items with size 2 give [a,b], [c,d], [e].
 */
package it.garlevan.tpf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Stream;

public class StreamU {
	private StreamU() {
	}


	public static <T> Collector<T, List<List<T>>, Stream<List<T>>> chunked(final int batchSizeUpperBound) {
		if (batchSizeUpperBound < 1) {
			throw new IllegalArgumentException("Chunking must be in batches of at least one element - got" + batchSizeUpperBound);
		}
		return Collector.of(
				ArrayList::new,
				(buckets, item) -> {
					// A new bucket opens only when the last one is full. Merged partial results
					// keep their own short buckets.
					if (buckets.isEmpty() || last(buckets).size() >= batchSizeUpperBound) {
						buckets.add(new ArrayList<>(batchSizeUpperBound));
					}
					last(buckets).add(item);
				},
				(left, right) -> {
					left.addAll(right);
					return left;
				},
				Collection::stream,
				Collector.Characteristics.UNORDERED
		);
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

}
