// Stands in for the push network: records each push parse-server hands it (its payload and the
// installations it targets, readable at GET /pushes) and delivers it to no device.
class RecordingPushAdapter {
  constructor() {
    this.sent = [];
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    this.sent.push({
      data: body.data,
      installations: installations.map((installation) => ({
        installationId: installation.installationId,
        channels: installation.channels || [],
      })),
    });
    return Promise.resolve(installations.map((installation) => ({
      transmitted: true,
      device: { deviceType: installation.deviceType, deviceToken: installation.deviceToken },
    })));
  }
}

module.exports = RecordingPushAdapter;
