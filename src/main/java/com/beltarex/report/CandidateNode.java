/*
 * Groups one self path with the other paths of the same class, keeping their summed size as the
 * retained total that candidates are sorted and cut off by.
 */
package com.beltarex.report;

import com.beltarex.collect.PathNode;
import com.beltarex.collect.SelfPath;

import java.util.ArrayList;

final class CandidateNode {
   final SelfPath selfPath;
   ArrayList children;
   long retained;

   CandidateNode(SelfPath selfPath, long retained) {
      this.selfPath = selfPath;
      this.retained = retained;
      this.children = new ArrayList(4);
   }

   final void addChild(PathNode child, long size) {
      this.children.add(child);
      this.retained += size;
   }
}
