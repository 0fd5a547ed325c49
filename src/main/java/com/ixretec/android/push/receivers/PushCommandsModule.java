/*
 * Binds Map<String, PushCommand> to a provider that builds one instance of each of the four
 * commands, keyed by simple class name, so a command can be looked up by name in the injected map.
 */
package com.ixretec.android.push.receivers;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.util.HashMap;
import java.util.Map;

public class PushCommandsModule implements Module {
    @Override
    public void configure(Binder binder) {
        // The anonymous TypeLiteral subclass keeps the generic map type for the binding.
        binder.bind(new TypeLiteral<Map<String, PushCommand>>() {
        }).toProvider(PushCommandsProvider.class);
    }

    private static class PushCommandsProvider implements Provider<Map<String, PushCommand>> {
        @Override
        public Map<String, PushCommand> get() {
            // Each call to get builds a new map with new command instances.
            Map<String, PushCommand> pushCommandsList = new HashMap<>();

            PushCommand pushCommand = new AddContentInvitation();
            pushCommandsList.put(pushCommand.getName(), pushCommand);

            pushCommand = new ContentAdded();
            pushCommandsList.put(pushCommand.getName(), pushCommand);

            pushCommand = new RemoteAlarmRemoved();
            pushCommandsList.put(pushCommand.getName(), pushCommand);

            pushCommand = new ContentUsedInAlarm();
            pushCommandsList.put(pushCommand.getName(), pushCommand);

            return pushCommandsList;
        }
    }
}
