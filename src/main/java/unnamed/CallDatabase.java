/*
 * Keeps the running calls keyed by Call-ID and also serves as the program's Map view of them, with
 * a side index from remote media address to call that is filled lazily on lookup. putCall and
 * removeById keep activeCount in step with the stored calls that isCounted accepts, and addCall,
 * endCall, rekeyCall and continueDialog build on them. In dialog mode an ended call leaves its
 * transactions in recentResponses for a bounded time, so findRecent can still return them for the
 * same Call-ID and source address. Map changes lock callsById, recentResponses has its own lock,
 * and enterBusy/exitBusy keep isIdle false while a call is being moved.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

public final class CallDatabase implements Map {

   /**
    * Number of stored calls for which isCounted holds; changed only by putCall, removeById and
    * rekeyCall, and reset by clear.
    */
   public final AtomicInteger activeCount;
   /**
    * When false, addCall stores no further call while activeCount is above zero.
    */
   public boolean dialogMode;
   /**
    * Count of enterBusy calls not yet matched by exitBusy; read together with activeCount by
    * isIdle under the same lock.
    */
   private int lockDepth;
   private final Object lock;
   private final ConcurrentHashMap callsById;
   /**
    * Cache from remote media address to call, filled by findByAddress and pruned there and in
    * removeById; an entry can be stale until the next lookup checks it.
    */
   private final Map callsByAddress;
   /**
    * Calls added with started true; isLimitReached compares it with totalCalls.
    */
   public final AtomicInteger startedCount;
   public volatile boolean limitEnforced;

   /**
    * Call-ID to {transactions, time stored in ms, source address}, in insertion order, so the
    * oldest entry comes first for evictExpired.
    */
   private final LinkedHashMap recentResponses;
   /**
    * Last sequence per Call-ID, recorded only when the call's sequence is not negative.
    */
   public final ConcurrentHashMap callSequences;
   /**
    * Multiset of codes as code to occurrence count, guarded by its own monitor.
    */
   public final Map codeCounts;

   public CallDatabase(boolean dialogMode) {
      this.activeCount = new AtomicInteger(0);
      this.lock = new Object();
      this.callsByAddress = new ConcurrentHashMap();
      this.startedCount = new AtomicInteger(0);
      this.recentResponses = new LinkedHashMap();
      this.callSequences = new ConcurrentHashMap();
      this.codeCounts = new HashMap();
      // Math.max(16, 20) gives an initial capacity of 20.
      this.callsById = new ConcurrentHashMap(Math.max(16, 20));
      this.startedCount.set(0);
      this.dialogMode = dialogMode;
   }

   /**
    * Returns the call that was under callId before. Replacing a call with the same object leaves
    * the count alone; replacing a counted call with another counted call adds one and takes one,
    * so the count is unchanged.
    */
   private CallSession putCall(String callId, CallSession call) {
      if(callId != null && call != null) {
         CallSession previous;
         synchronized(this.callsById) {
            previous = (CallSession)this.callsById.put(callId, call);
            int sequence;
            // A negative sequence records nothing, and any earlier sequence for this Call-ID
            // stays.
            if((sequence = call.sequence.get()) >= 0) {
               this.callSequences.put(callId, Integer.valueOf(sequence));
            }

            if(previous != call) {
               if(isCounted(call)) {
                  this.activeCount.incrementAndGet();
               }

               if(previous != null && isCounted(previous)) {
                  this.activeCount.decrementAndGet();
               }
            }
         }

         return previous;
      } else {
         SipLogger.logWarning("A call without a Call-ID cannot be added to the call DB");
         return null;
      }
   }

   /**
    * Besides the call, drops its sequence, its address-index entry and its share of activeCount,
    * all under the callsById lock.
    */
   private CallSession removeById(Object callId) {
      if(callId == null) {
         return null;
      } else {
         CallSession removed;
         synchronized(this.callsById) {
            if((removed = (CallSession)this.callsById.remove(callId)) != null) {
               this.callSequences.remove(callId);
               SrtpSession media;
               if(!this.callsByAddress.isEmpty() && (media = removed.rtpClient) != null && media.remoteAddress != null) {
                  // The two-argument remove only deletes the entry while it still maps to this
                  // call, so a newer call on the same address keeps its entry.
                  this.callsByAddress.remove(new InetSocketAddress(media.remoteAddress, media.remotePort), removed);
               }

               if(isCounted(removed)) {
                  this.activeCount.decrementAndGet();
               }
            }

            return removed;
         }
      }
   }

   /**
    * Returns false only for a null or empty Call-ID. Outside dialog mode, with a call already
    * active, it returns true without storing, and startedCount does not rise.
    */
   public final boolean addCall(CallSession call, String callId, boolean started) {
      if(callId != null && !callId.equals("")) {
         if(!this.dialogMode && this.activeCount.get() > 0) {
            SipLogger.logFine("Call " + callId + " is not added: Call-ID is not checked and a call is already running, every message goes to that call");
            return true;
         } else {
            this.putCall(callId, call);
            // Logged before startedCount is raised, so the message shows the count without this
            // call.
            SipLogger.logFine("Call " + callId + " added, active calls " + this.activeCount.get() + ", started " + this.startedCount.get());
            if(started) {
               this.startedCount.incrementAndGet();
            }

            return true;
         }
      } else {
         SipLogger.logWarning("A call without a Call-ID cannot be added to the call DB");
         return false;
      }
   }

   /**
    * Evicts old entries first, then returns the stored transactions only if the stored source
    * address equals address; address must be non-null once an entry exists, since equals is called
    * on it.
    */
   public final SipTransactionCache findRecent(String callId, InetSocketAddress address) {
      if(callId == null) {
         return null;
      } else {
         synchronized(this.recentResponses) {
            if(this.recentResponses.isEmpty()) {
               return null;
            } else {
               this.evictExpired(System.currentTimeMillis());
               Object[] entry;
               return (entry = (Object[])this.recentResponses.get(callId)) != null && address.equals(entry[2])?(SipTransactionCache)entry[0]:null;
            }
         }
      }
   }

   // Drops the oldest entries once they are too old or there are too many of them
   private void evictExpired(long now) {
      // For example, a sipTimerT1Ms of 500 gives a maximum age of 32000 ms.
      long maxAge = 64L * Settings.getInstance().sipTimerT1Ms;
      Iterator iterator = this.recentResponses.values().iterator();

      while(iterator.hasNext()) {
         Object[] entry = (Object[])iterator.next();
         // Walks from the oldest entry and stops at the first one that is young enough while the
         // map holds at most 100000 entries; the callers hold the recentResponses lock.
         if(this.recentResponses.size() <= 100000 && now - ((Long)entry[1]).longValue() < maxAge) {
            return;
         }

         iterator.remove();
      }

   }

   /**
    * Every stored call is counted as failed, stopped and has its flow removed from the registry
    * before all indexes are emptied; the lock order is callsById, then recentResponses.
    */
   @Override
   public final void clear() {
      synchronized(this.callsById) {
         Iterator iterator = this.callsById.values().iterator();

         while(iterator.hasNext()) {
            CallSession call;
            CallStats.recordFailure((call = (CallSession)iterator.next()).tracker);
            call.stop(StopReason.STOPPED, "the run ended while the call was going on");
            CallFlowRegistry.record(call.tracker.callFlow);
         }

         this.callsById.clear();
         this.callsByAddress.clear();
         this.callSequences.clear();
         synchronized(this.recentResponses) {
            this.recentResponses.clear();
         }

         this.activeCount.set(0);
      }
   }

   @Override
   public final boolean containsKey(Object key) {
      // ConcurrentHashMap rejects null keys, so null is answered here as false.
      return key == null?false:this.callsById.containsKey(key);
   }

   @Override
   public final boolean containsValue(Object value) {
      return value == null?false:this.callsById.containsValue(value);
   }

   /**
    * Synchronizes on this database, not on callsById. Always returns true.
    */
   public final synchronized boolean endCall(CallSession call) {
      if(SipLogger.isFineLoggable()) {
         SipLogger.logFine("Deleted call: " + call.callId + ", active calls " + this.activeCount.get());
      }

      // Keep the ended call's transactions for a while, keyed by its Call-ID
      if(this.dialogMode && call.callId != null && !call.transactions.isEmpty() && call.sourceAddress() != null) {
         long now = System.currentTimeMillis();
         synchronized(this.recentResponses) {
            // Removing before put moves a reused Call-ID to the end of the insertion order,
            // keeping oldest-first for evictExpired.
            this.recentResponses.remove(call.callId);
            this.recentResponses.put(call.callId, new Object[]{call.transactions, Long.valueOf(now), call.sourceAddress()});
            this.evictExpired(now);
         }
      }

      this.removeById(call.callId);
      CallTracker tracker = call.tracker;
      CallStats.recordSuccess(tracker);
      CallFlowRegistry.record(tracker.callFlow);
      call.tracker = new CallTracker();
      return true;
   }

   @Override
   public final Set entrySet() {
      return this.callsById.entrySet();
   }

   private static boolean isCounted(CallSession call) {
      // In client mode every call is counted; otherwise only calls with alwaysCounted set.
      return call.alwaysCounted || Settings.getInstance().clientMode;
   }

   public final CallSession findById(Object callId) {
      return callId == null?null:(CallSession)this.callsById.get(callId);
   }

   public static int getCallLimit() {
      // maxConcurrent 0 means no limit of its own, so the edition's limit applies alone.
      int requested = Settings.getInstance().maxConcurrent;
      return EditionInfo.limitConcurrentCalls(requested <= 0 ? Integer.MAX_VALUE : requested);
   }

   @Override
   public final boolean isEmpty() {
      return this.callsById.isEmpty();
   }

   public final boolean isLimitReached() {
      // True when limitEnforced is set, or when totalCalls is not zero and startedCount has
      // reached it; totalCalls 10 with startedCount 10 gives true, and totalCalls 0 means no
      // limit.
      return !this.limitEnforced && (Settings.getInstance().totalCalls == 0 || this.startedCount.get() < Settings.getInstance().totalCalls)?false:true;
   }

   public final boolean isIdle() {
      synchronized(this.lock) {
         return this.lockDepth == 0 && this.activeCount.get() == 0;
      }
   }

   public final void enterBusy() {
      synchronized(this.lock) {
         ++this.lockDepth;
      }
   }

   public final void exitBusy() {
      synchronized(this.lock) {
         --this.lockDepth;
      }
   }

   @Override
   public final Set keySet() {
      return this.callsById.keySet();
   }

   public final CallSession findByAddress(InetSocketAddress address) {
      if(address == null) {
         return null;
      } else {
         CallSession cached;
         // A cached call whose media address has changed is dropped, then the full scan below
         // runs.
         if((cached = (CallSession)this.callsByAddress.get(address)) != null) {
            if(matchesAddress(cached, address)) {
               return cached;
            }

            this.callsByAddress.remove(address, cached);
         }

         // Linear scan over all calls; the first match is cached for later lookups, and no match
         // returns null.
         Iterator iterator = this.callsById.values().iterator();

         CallSession call;
         do {
            if(!iterator.hasNext()) {
               return null;
            }
         } while(!matchesAddress(call = (CallSession)iterator.next(), address));

         synchronized(this.callsById) {
            if(this.callsById.containsValue(call)) {
               this.callsByAddress.put(address, call);
            }
         }
         return call;
      }
   }

   private static boolean matchesAddress(CallSession call, InetSocketAddress address) {
      SrtpSession media;
      // Matches on both port and IP of the call's SRTP remote side; a call without SRTP never
      // matches.
      return (media = call.rtpClient) != null && media.remotePort == address.getPort() && media.remoteAddress != null && media.remoteAddress.equals(address.getAddress());
   }

   public final void rekeyCall(CallSession call, String oldCallId, String newCallId) {
      // Outside dialog mode the call is added under the new Call-ID and then passed to endCall.
      if(!this.dialogMode) {
         this.addCall(call, newCallId, false);
         this.endCall(call);
      } else {
         CallSession previous;
         synchronized(this.callsById) {
            // The old key is only removed while it still maps to this call.
            if(this.callsById.get(oldCallId) == call) {
               this.callsById.remove(oldCallId);
            }

            // The moved call is not counted again; only a different counted call displaced at
            // newCallId lowers the count.
            if((previous = (CallSession)this.callsById.put(newCallId, call)) != null && previous != call && isCounted(previous)) {
               this.activeCount.decrementAndGet();
            }
         }

         this.callSequences.remove(oldCallId);
         int sequence;
         if((sequence = call.sequence.get()) >= 0) {
            this.callSequences.put(newCallId, Integer.valueOf(sequence));
         }

      }
   }

   /**
    * Finds the first call waiting for a dialog with this index and re-files it under the Call-ID
    * taken from the packet text, with the packet's remote address and port. Returns null when none
    * waits. enterBusy keeps isIdle false while the call is briefly out of the map and activeCount
    * has dropped; the finally block also runs on the early return.
    */
   public final CallSession continueDialog(int dialogIndex, SipPacket packet) {
      this.enterBusy();

      CallSession result;
      try {
         synchronized(this.callsById) {
            Iterator iterator = this.callsById.values().iterator();

            CallSession call;
            do {
               if(!iterator.hasNext()) {
                  return null;
               }
            } while(!(call = (CallSession)iterator.next()).awaitingDialog || call.dialogIndex != dialogIndex);

            this.removeById(call.callId);
            call.awaitingDialog = false;
            call.callId = SipHeaders.extractCallIdHost(packet.text);
            call.remoteAddress = packet.remoteAddress;
            call.remotePort = packet.remotePort;
            this.putCall(call.callId, call);
            SipLogger.logFine("Call " + call.callId + " continues with the dialog the other side started");
            result = call;
         }
      } finally {
         this.exitBusy();
      }

      return result;
   }

   public final void countCode(int code) {
      synchronized(this.codeCounts) {
         // Adds one to the code's count, starting at one.
         this.codeCounts.merge(Integer.valueOf(code), Integer.valueOf(1), (BiFunction<Integer, Integer, Integer>)Integer::sum);
      }
   }

   /**
    * Returns false if the code was never counted; a count of one removes the key, so no zero
    * counts are kept.
    */
   public final boolean releaseCode(int code) {
      synchronized(this.codeCounts) {
         Integer count;
         if((count = (Integer)this.codeCounts.get(Integer.valueOf(code))) == null) {
            return false;
         } else {
            if(count.intValue() <= 1) {
               this.codeCounts.remove(Integer.valueOf(code));
            } else {
               this.codeCounts.put(Integer.valueOf(code), Integer.valueOf(count.intValue() - 1));
            }

            return true;
         }
      }
   }

   @Override
   public final void putAll(Map map) {
      synchronized(this.callsById) {
         // Bypasses putCall, so activeCount and callSequences are not updated for these entries.
         this.callsById.putAll(map);
      }
   }

   @Override
   public final int size() {
      return this.callsById.size();
   }

   @Override
   public final Collection values() {
      return this.callsById.values();
   }

   @Override
   public final Object remove(Object key) {
      return this.removeById(key);
   }

   @Override
   public final Object put(Object key, Object value) {
      // A key that is not a String throws ClassCastException.
      return this.putCall((String)key, (CallSession)value);
   }

   @Override
   public final Object get(Object key) {
      return this.findById(key);
   }
}
