/*
 * Singleton that builds model objects (Folio, Article, OtherFolioPart, Section and Subscription)
 * from descriptors or receipts. Each method follows the same three steps: construct the object,
 * inject its fields from the application object graph, then call postConstruct. That order
 * matters, because postConstruct can rely on injected members; ContentImpl's version, for example,
 * needs the injected SignalFactory.
 */
package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.model.vo.SectionDescriptor;
import com.ixvevo.android.discover.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {

    @Inject ObjectGraph applicationGraph;

    @Inject
    public FolioFactory() {
    }

    public Folio createFolio(FolioDescriptor descriptor) {
        Folio folio = new Folio(descriptor, this);
        // Injection fills the object's fields and must come before postConstruct.
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }

    public Article createArticle(ArticleDescriptor descriptor, Folio folio) {
        // The article is built with its parent folio passed in alongside the descriptor.
        Article article = new Article(descriptor, folio);
        applicationGraph.inject(article);
        article.postConstruct();
        return article;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
        OtherFolioPart otherFolioPart = new OtherFolioPart(descriptor, folio);
        applicationGraph.inject(otherFolioPart);
        otherFolioPart.postConstruct();
        return otherFolioPart;
    }

    public Section createSection (SectionDescriptor descriptor, Folio folio) {
        Section section = new Section(descriptor, folio);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }

    public Subscription createSubscription(Receipt receipt) {
        Subscription subscription =  new Subscription(receipt);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }
}
