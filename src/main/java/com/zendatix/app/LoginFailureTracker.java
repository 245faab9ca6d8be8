/*
 * Counts failed logins per email in memory and locks an email for 15 minutes once it reaches five
 * failures. recordFailure raises the count and sets lockedUntil, isLockedOut compares lockedUntil
 * against wall-clock time, and clearFailures resets both after a success. Records are reset but
 * never removed from the map, and nothing is kept beyond this instance.
 */
package com.zendatix.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Spårning av misslyckade inloggningsförsök för brute-force-skydd.
 * 
 * Lagrar antal misslyckade försök och blockeringsstatus per e-postadress.
 */
public class LoginFailureTracker {
    
    private static final int MAX_FAILURES = 5;
    private static final long LOCKOUT_MINUTES = 15;
    
    // Enkel in-memory cache
    private final Map<String, FailureRecord> failureRecords = new ConcurrentHashMap<>();
    
    public static class FailureRecord {
        public final AtomicInteger count = new AtomicInteger(0);
        /**
         * -1 means not locked; isLocked treats any non-positive value as unlocked.
         */
        public volatile long lockedUntil = -1L;
        
        public boolean isLocked() {
            return lockedUntil > 0 && System.currentTimeMillis() < lockedUntil;
        }
    }
    
    /**
     * Registrera ett misslyckat inloggningsförsök för en användare.
     * Om försöksräkningen når MAX_FAILURES, blockeras kontot i LOCKOUT_MINUTES.
     * 
     * @param email Användarens e-postadress
     */
    public synchronized void recordFailure(String email) {
        FailureRecord record = failureRecords.computeIfAbsent(email, e -> new FailureRecord());
        // Blockeringen har gått ut; börja räkna om från noll
        if (record.lockedUntil > 0 && !record.isLocked()) {
            record.count.set(0);
            record.lockedUntil = -1L;
        }
        int current = record.count.get();
        
        // Once the count has reached five, more failures during the lockout change nothing, so
        // repeated attempts do not push the end time further out.
        if (current < MAX_FAILURES) {
            record.count.set(current + 1);
            
            // Om försöksräkningen nu når MAX_FAILURES, sätt lockoutsperiod
            if (record.count.get() >= MAX_FAILURES) {
                // 15 * 60 * 1,000 gives 900,000 ms, so a lockout set at time T ends at T +
                // 900,000.
                long lockoutMs = LOCKOUT_MINUTES * 60
                    * 1_000L;
                record.lockedUntil = System.currentTimeMillis() + lockoutMs;
            }
        }
    }
    
    /**
     * Rensa alla fel-räkningar för en användare.
     * 
     * @param email Användarens e-postadress
     */
    public void clearFailures(String email) {
        // An email with no record is ignored; unlike recordFailure, this never creates an entry.
        FailureRecord record = failureRecords.get(email);
        if (record != null) {
            record.count.set(0);
            record.lockedUntil = -1L;
        }
    }
    
    /**
     * Kontrollera om ett konto är blockerat p.g.a. för många misslyckade försök.
     * 
     * @param email Användarens e-postadress
     * @return true om kontot är blockerat, false annars
     */
    public boolean isLockedOut(String email) {
        FailureRecord record = failureRecords.get(email);
        // An email that has never failed has no record and so is never locked.
        return record != null && record.isLocked();
    }
    
    /**
     * Hämta nuvarande antal misslyckade försök för en användare.
     * 
     * @param email Användarens e-postadress
     * @return Antal misslyckade försök (0 om inga fel)
     */
    public int getFailureCount(String email) {
        FailureRecord record = failureRecords.get(email);
        // After a lockout expires, this still reports five until the next recordFailure resets the
        // count to zero and then counts that attempt as one.
        return record != null ? record.count.get() : 0;
    }
}
