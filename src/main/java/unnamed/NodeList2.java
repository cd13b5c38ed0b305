/*
 * Holds an ordered list of DimConstraint objects that is never left empty. The constructor seeds one
 * default node, and setNodes replaces an empty input with a one-node array. getNodes returns a
 * freshly sized array copy of the list. Serialization goes through LayoutUtil, which reads the
 * values as XML and then applies them back onto this instance.
 */
package unnamed;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.layout.LayoutUtil;

public final class NodeList2 implements Externalizable {
   final ArrayList<DimConstraint> nodes = new ArrayList<>(8);
   private transient int cursor = 0;

   public NodeList2() {
      this.nodes.add(new DimConstraint());
   }

   public final DimConstraint[] getNodes() {
      return this.nodes.toArray(new DimConstraint[this.nodes.size()]);
   }

   public final void setNodes(DimConstraint[] routes) {
      if (routes.length <= 0) {
         routes = new DimConstraint[]{new DimConstraint()};
      }

      // The list is cleared before the new nodes are added, so setNodes replaces the contents
      // rather than appending to them.
      this.nodes.clear();
      this.nodes.ensureCapacity(routes.length);
      int index = 0;

      for(int length = routes.length; index < length; ++index) {
         DimConstraint node = routes[index];
         this.nodes.add(node);
      }
   }

   @Override
   public final void readExternal(ObjectInput in) throws IOException {
      LayoutUtil.setSerializedObject(this, LayoutUtil.readAsXML(in));
   }

   @Override
   public final void writeExternal(ObjectOutput out) throws IOException {
      if (this.getClass() == NodeList2.class) {
         LayoutUtil.writeAsXML(out, this);
      }

   }
}
