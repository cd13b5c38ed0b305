/*
 * Holds an ordered list of RouteNode objects that is never left empty. The constructor seeds one
 * default node, and setNodes replaces an empty input with a one-node array. getNodes returns a
 * freshly sized array copy of the list. Serialization goes through NodeSerializer, which reads the
 * values and then applies them back onto this instance.
 */
package unnamed;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public final class NodeList2 implements Externalizable {
   final ArrayList<RouteNode> nodes = new ArrayList<>(8);
   private transient int cursor = 0;

   public NodeList2() {
      this.nodes.add(new RouteNode());
   }

   public final RouteNode[] getNodes() {
      return this.nodes.toArray(new RouteNode[this.nodes.size()]);
   }

   public final void setNodes(RouteNode[] routes) {
      if (routes.length <= 0) {
         routes = new RouteNode[]{new RouteNode()};
      }

      // The list is cleared before the new nodes are added, so setNodes replaces the contents
      // rather than appending to them.
      this.nodes.clear();
      this.nodes.ensureCapacity(routes.length);
      int index = 0;

      for(int length = routes.length; index < length; ++index) {
         RouteNode node = routes[index];
         this.nodes.add(node);
      }
   }

   @Override
   public final void readExternal(ObjectInput in) throws IOException {
      NodeSerializer.applyValues(this, NodeSerializer.readValues(in));
   }

   @Override
   public final void writeExternal(ObjectOutput out) throws IOException {
      if (this.getClass() == NodeList2.class) {
         NodeSerializer.writeValues(out, this);
      }

   }
}
