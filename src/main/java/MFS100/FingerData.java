package MFS100;

// The type of MFS100API.previewFingerData.
class FingerData
{
}
