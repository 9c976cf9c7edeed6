/*
 * Supplies AWS objects to the dependency graph as singletons: a Cognito credentials provider built
 * from the application context and an identity pool ID read from string resources, and an SNS
 * client that receives that provider. Both use the EU_WEST_1 region, and the module names
 * DramenoMessagingService as an injection target.
 */
package no.drameno.android.reader;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import no.drameno.android.reader.gcm.DramenoMessagingService;

/**
 * Lets DramenoMessagingService be member-injected from a graph that includes this module.
 */
@Module(injects = {DramenoMessagingService.class})
public class AndroidModule {
    private final DramenoApplication application;

    public AndroidModule(DramenoApplication application) {
        this.application = application;
    }

    @Provides
    @Singleton
    public CognitoCachingCredentialsProvider awsCredentialsProvider() {
        return new CognitoCachingCredentialsProvider(
                application,
                application.getString(R.string.aws_cognito_identify_pool_id), // Identity Pool ID
                Regions.EU_WEST_1 // Region
        );
    }

    @Provides
    @Singleton
    public AmazonSNSClient awsSNSClientProvider(CognitoCachingCredentialsProvider credentialsProvider) {
        AmazonSNSClient sns = new AmazonSNSClient(credentialsProvider);
        // The region is set on the client explicitly so SNS calls go to the same region as the
        // Cognito identity pool.
        sns.setRegion(Region.getRegion(Regions.EU_WEST_1));
        return sns;
    }
}
