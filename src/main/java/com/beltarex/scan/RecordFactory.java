/*
 * Creates the duplicate record that collectResults reports for one content group.
 */
package com.beltarex.scan;

import com.beltarex.analysis.DecayCounter;

@FunctionalInterface
interface RecordFactory {
   DecayCounter create(int objectId, int count, long bytes, int uniqueId);
}
