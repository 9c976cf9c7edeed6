/*
 * Dagger binding that builds and injects DramenoMessagingService. attach looks up the bindings for
 * AmazonSNSClient and for the FirebaseMessagingService members, and it must run before get or
 * injectMembers, which use them. get creates the service with its no-argument constructor and
 * injects it. injectMembers sets snsClient and then lets the supertype binding inject the
 * inherited members.
 */
package no.drameno.android.reader.gcm;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of {@code @Inject}ed constructors, fields, and methods.
 */
public final class DramenoMessagingService$$InjectAdapter extends Binding<DramenoMessagingService> {
  private Binding<AmazonSNSClient> snsClient;
  private Binding<FirebaseMessagingService> supertype;

  public DramenoMessagingService$$InjectAdapter() {
    // The first key provides instances and the second injects members; false means not a
    // singleton, so each get builds a new service.
    super("no.drameno.android.reader.gcm.DramenoMessagingService", "members/no.drameno.android.reader.gcm.DramenoMessagingService", false, DramenoMessagingService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    snsClient = (Binding<AmazonSNSClient>) linker.requestBinding("com.amazonaws.services.sns.AmazonSNSClient", DramenoMessagingService.class, getClass().getClassLoader());
    supertype = (Binding<FirebaseMessagingService>) linker.requestBinding("members/com.google.firebase.messaging.FirebaseMessagingService", DramenoMessagingService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(snsClient);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DramenoMessagingService get() {
    DramenoMessagingService result = new DramenoMessagingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DramenoMessagingService object) {
    object.snsClient = snsClient.get();
    supertype.injectMembers(object);
  }

}
