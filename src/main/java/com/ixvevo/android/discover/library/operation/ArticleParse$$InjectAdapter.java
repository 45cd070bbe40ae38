package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link ArticleParse}. Note that this implementation is
 * both a {@code Binding<ArticleParse>} and a {@code MembersInjector<ArticleParse>}; it only
 * injects the members of {@link ArticleParse} instances.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements
    MembersInjector<ArticleParse> {
  /**
   * Holds one binding per injected field, plus one for the members declared by the parent
   * Operation.
   */
  private Binding<FileUtils> _fileUtils;

  private Binding<FolioXmlReader> _folioXmlReader;

  private Binding<LoggingService> _loggingService;

  private Binding<PersistenceManager> _persistenceManager;

  private Binding<StreamFactory> _streamFactory;

  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // The provider key is null and the singleton flag is false, so this adapter never creates
    // instances. It only fills the fields of an ArticleParse built with its own constructor
    // arguments.
    super(null, "members/com.ixvevo.android.discover.library.operation.ArticleParse",
        false, ArticleParse.class);
  }

  /**
   * Resolves the bindings for the injected fields and the members binding of the parent class.
   */
  @Override
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding(
        "com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader",
        ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding(
        "com.ixvevo.android.discover.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding(
        "com.ixvevo.android.discover.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.ixvevo.android.discover.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding(
        "com.ixvevo.android.discover.logging.LoggingService", ArticleParse.class);
    // Requests Operation's members binding instead of a provider. The two flags mean that binding
    // may have no injections of its own and may be resolved as library code.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/com.ixvevo.android.discover.library.operation.Operation",
        ArticleParse.class, false, true);
  }

  /**
   * Adds to {@code injectMembersBindings} any bindings needed to inject members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> baseBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    // The parent's binding is listed too, so linking fails early if Operation's members cannot be
    // resolved.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the members of {@code obj}, including those declared by its parent class.
   */
  @Override
  public void injectMembers(ArticleParse obj) {
    obj._folioXmlReader = _folioXmlReader.get();
    obj._streamFactory = _streamFactory.get();
    obj._fileUtils = _fileUtils.get();
    obj._persistenceManager = _persistenceManager.get();
    obj._loggingService = _loggingService.get();
    // The subclass fields are assigned first, and the parent's injected members come last.
    supertype.injectMembers(obj);
  }
}
