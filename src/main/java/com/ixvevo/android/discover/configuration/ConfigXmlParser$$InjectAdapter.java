/*
 * Dagger binding that creates ConfigXmlParser with its no-argument constructor and then runs
 * member injection for the BaseXmlParser superclass. attach requests the superclass members
 * binding, getDependencies registers it as a members-injection dependency, and get both constructs
 * and injects.
 */
package com.ixvevo.android.discover.configuration;

import com.ixvevo.android.discover.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ixvevo.android.discover.configuration.ConfigXmlParser}.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
        implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
    private Binding<BaseXmlParser> supertype;

    public ConfigXmlParser$$InjectAdapter() {
        super("com.ixvevo.android.discover.configuration.ConfigXmlParser", "members/com.ixvevo.android.discover.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
    }

    @Override
    public void attach(Linker linker) {
        // mustHaveInjections is false, so linking succeeds even if the superclass has no injected
        // members; the final true requests it as a library binding.
        supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.ixvevo.android.discover.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(supertype);
    }

    @Override
    public ConfigXmlParser get() {
        ConfigXmlParser result = new ConfigXmlParser();
        // Superclass members are injected before the instance is returned.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConfigXmlParser object) {
        supertype.injectMembers(object);
    }

}
